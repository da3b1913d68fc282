/*
 * Empty base type that the response classes extend.
 */
package com.netease.mpay.oversea.task.modules.response;

public class Response {
}
