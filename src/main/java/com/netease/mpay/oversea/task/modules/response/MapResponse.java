/*
 * Wraps a string-to-string map of reply parameters, storing the caller's HashMap itself in the
 * Map-typed field.
 */
package com.netease.mpay.oversea.task.modules.response;

import java.util.HashMap;
import java.util.Map;

public class MapResponse extends Response {

  public Map<String, String> params;

  public MapResponse(HashMap<String, String> map) {

    params = map;
  }
}
