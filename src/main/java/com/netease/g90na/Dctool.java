/*
 * Turns one JSON object of settings into calls on unisdkdctool and then starts it. startDctool
 * first registers this object as the listener with the stored Context and resets the document,
 * then walks every key. Known keys go to their own setters, and any other key becomes a generic
 * property. ntStart runs only after all keys are applied. A bad value aborts the run before the
 * start call, and the failure is logged. The tool reports back through onUploadID, which only logs
 * the id.
 */
package com.netease.g90na;

import android.content.Context;
import android.util.Log;

import com.netease.unisdk.dctool.unisdkdctool;
import com.netease.unisdk.dctool.unisdkdctoolListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Dctool implements unisdkdctoolListener {
  private Context m_context;

  public Dctool(Context context) {
    this.m_context = context;
  }

  /**
   * Each call starts from a reset document, so values from an earlier call are not expected to
   * carry over. Keys are applied in the JSONObject's iteration order, one setter call per key.
   */
  public void startDctool(String dataJson) {
    // Registering the config and listener must come before the reset and the setters.
    unisdkdctool.ntInitConfigOfdctool(m_context, this);
    unisdkdctool.ntResetDocument();
    try {
      JSONObject jsonObject = new JSONObject(dataJson);
      Iterator<String> it = jsonObject.keys();

      while(it.hasNext()) {
        String key = it.next();
        if (key.equals("OpenLog")) {
          // Logging is turned on only when the value reads exactly "true"; "TRUE" or "1" leaves it
          // off.
          unisdkdctool.ntSetLogOpen("true".equals(jsonObject.getString("OpenLog")));
        } else if (key.equals("ProductName")) {
          unisdkdctool.ntSetProduct(jsonObject.getString("ProductName"));
        } else if (key.equals("ChannelName")) {
          unisdkdctool.ntSetChannelName(jsonObject.getString("ChannelName"));
        } else if (key.equals("GroupId")) {
          unisdkdctool.ntSetGroupId(jsonObject.getString("GroupId"));
        } else if (key.equals("UserName")) {
          unisdkdctool.ntSetUserName(jsonObject.getString("UserName"));
        } else if (key.equals("UserId")) {
          unisdkdctool.ntSetUserId(jsonObject.getString("UserId"));
        } else if (key.equals("ServerName")) {
          unisdkdctool.ntSetServerName(jsonObject.getString("ServerName"));
        } else if (key.equals("ServerIP")) {
          unisdkdctool.ntSetServerIP(jsonObject.getString("ServerIP"));
        } else if (key.equals("ServerPort")) {
          // ServerPort must be numeric, so a value such as "abc" makes getInt throw a
          // JSONException. That is logged below, and ntStart is skipped for this call.
          unisdkdctool.ntSetServerPort(jsonObject.getInt("ServerPort"));
        } else if (key.equals("ServerListURL")) {
          unisdkdctool.ntSetServerListURL(jsonObject.getString("ServerListURL"));
        } else if (key.equals("PatchListURL")) {
          unisdkdctool.ntSetPatchListURL(jsonObject.getString("PatchListURL"));
        } else if (key.equals("PatchURL")) {
          unisdkdctool.ntSetPatchURL(jsonObject.getString("PatchURL"));
        } else if (key.equals("StartType")) {
          unisdkdctool.ntSetStartType(jsonObject.getString("StartType"));
        } else if (key.equals("ChannelSDKInitial")) {
          // The three ChannelSDK flags are true only for the integer 1. A value of 0 or 2 gives
          // false, and a non-numeric value throws.
          unisdkdctool.ntSetChannelSDKInitial(1 == jsonObject.getInt("ChannelSDKInitial"));
        } else if (key.equals("ChannelSDKSignIn")) {
          unisdkdctool.ntSetChannelSDKSignIn(1 == jsonObject.getInt("ChannelSDKSignIn"));
        } else if (key.equals("ChannelSDKPayment")) {
          unisdkdctool.ntSetChannelSDKPayment(1 == jsonObject.getInt("ChannelSDKPayment"));
        } else if (key.equals("Scene")) {
          // Scene is read as an int, so a non-numeric value throws like ServerPort does.
          unisdkdctool.ntSetScene(jsonObject.getInt("Scene"));
        } else if (key.equals("customize_host1")) {
          unisdkdctool.ntSetManualURL1(jsonObject.getString("customize_host1"));
        } else if (key.equals("customize_host2")) {
          unisdkdctool.ntSetManualURL2(jsonObject.getString("customize_host2"));
        } else if (key.equals("customize_host3")) {
          unisdkdctool.ntSetManualURL3(jsonObject.getString("customize_host3"));
        } else if (key.equals("urs_result")) {
          // From here on, each named key is stored by ntSetProp under its own name, with its value
          // read as a string.
          unisdkdctool.ntSetProp("urs_result", jsonObject.getString("urs_result"));
        } else if (key.equals("gas_result")) {
          unisdkdctool.ntSetProp("gas_result", jsonObject.getString("gas_result"));
        } else if (key.equals("loginserver_result")) {
          unisdkdctool.ntSetProp("loginserver_result", jsonObject.getString("loginserver_result"));
        }else if (key.equals("gameserver_result")) {
          unisdkdctool.ntSetProp("gameserver_result", jsonObject.getString("gameserver_result"));
        }else if (key.equals("time_cost")) {
          unisdkdctool.ntSetProp("time_cost", jsonObject.getString("time_cost"));
        }else if (key.equals("error_log")) {
          unisdkdctool.ntSetProp("error_log", jsonObject.getString("error_log"));
        }else if (key.equals("file_size")) {
          unisdkdctool.ntSetProp("file_size", jsonObject.getString("file_size"));
        }else if (key.equals("dl_speed")) {
          unisdkdctool.ntSetProp("dl_speed", jsonObject.getString("dl_speed"));
        }else if (key.equals("file_md5")) {
          unisdkdctool.ntSetProp("file_md5", jsonObject.getString("file_md5"));
        }else if (key.equals("patch_version")) {
          unisdkdctool.ntSetProp("patch_version", jsonObject.getString("patch_version"));
        }else if (key.equals("http_code")) {
          unisdkdctool.ntSetProp("http_code", jsonObject.getString("http_code"));
        }else if (key.equals("file_md5_result")) {
          unisdkdctool.ntSetProp("file_md5_result", jsonObject.getString("file_md5_result"));
        }else if (key.equals("scene_id")) {
          unisdkdctool.ntSetProp("scene_id", jsonObject.getString("scene_id"));
        }else if (key.equals("scene_location")) {
          unisdkdctool.ntSetProp("scene_location", jsonObject.getString("scene_location"));
        }else if (key.equals("lag_frame_rate")) {
          unisdkdctool.ntSetProp("lag_frame_rate", jsonObject.getString("lag_frame_rate"));
        }else if (key.equals("frame_rate_avg")) {
          unisdkdctool.ntSetProp("frame_rate_avg", jsonObject.getString("frame_rate_avg"));
        }else if (key.equals("play_stage")) {
          unisdkdctool.ntSetProp("play_stage", jsonObject.getString("play_stage"));
        }else if (key.equals("lag_time")) {
          unisdkdctool.ntSetProp("lag_time", jsonObject.getString("lag_time"));
        }else if (key.equals("url")) {
          unisdkdctool.ntSetProp("url", jsonObject.getString("url"));
        }else if (key.equals("file_num")) {
          unisdkdctool.ntSetProp("file_num", jsonObject.getString("file_num"));
        }else {
          // Keys with no branch of their own are not dropped; each is forwarded as a property
          // under its own name. For example {"foo":"bar"} sets property foo to bar.
          unisdkdctool.ntSetProp(key, jsonObject.getString(key));
        }
      }

      // Runs only when every key was applied without an exception.
      unisdkdctool.ntStart();
    } catch (JSONException ex) {
      Log.i("DcTool", "DCTOOL call neox fail: " + ex.getMessage());
    } catch (Exception ex) {
      Log.i("DcTool", "DCTOOL call neox fail: " + ex.getMessage());
    }
  }
  //call back
  @Override
  public void onUploadID(String s) {
    // Callback from unisdkdctool; the id is only logged, under the DcTool tag.
    Log.i("DcTool", s);
  }
}
