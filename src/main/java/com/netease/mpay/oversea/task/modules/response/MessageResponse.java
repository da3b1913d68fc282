/*
 * Wraps a single message string from a reply, stored as given.
 */
package com.netease.mpay.oversea.task.modules.response;

public class MessageResponse extends Response {

  public String message;

  public MessageResponse(String msg) {

    message = msg;
  }
}
