/*
 * Carries the result of a login: user id, token, display name, avatar URL, game id, session id and
 * the account's login types. accountType is not a constructor argument, so it stays UNKNOWN until
 * assigned. All fields are public and stored as passed.
 */
package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

public class LoginResponse extends Response {

  public String userId;
  public String token;
  public ArrayList<LoginType> accountTypes;
  public LoginType accountType;
  public String accountName;
  public String avatarUrl;
  public String gameId;
  public String sessionId;

  public LoginResponse(String userId, String token, String accountName, String avatarUrl,
                       String gameId, String sessionId, ArrayList<LoginType> types) {

    this.accountType = LoginType.UNKNOWN;
    this.userId = userId;
    this.token = token;
    this.accountName = accountName;
    this.avatarUrl = avatarUrl;
    this.accountTypes = types;
    this.gameId = gameId;
    this.sessionId = sessionId;
  }
}
