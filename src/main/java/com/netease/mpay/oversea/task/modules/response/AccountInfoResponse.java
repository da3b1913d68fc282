/*
 * Holds the user id, token and list of login types returned for an account. All three are set once
 * in the constructor and read through getters; the list is stored as passed, not copied.
 */
package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

public class AccountInfoResponse extends Response {

  private ArrayList<LoginType> accountTypes;
  private String userId;
  private String token;

  public AccountInfoResponse(String userId, String token, ArrayList<LoginType> types) {
    accountTypes = types;
    this.userId = userId;
    this.token = token;
  }

  public String getUserId() {
    return userId;
  }

  public ArrayList<LoginType> getAccountTypes() {
    return accountTypes;
  }

  public String getToken() {
    return token;
  }
}
