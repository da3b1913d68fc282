/*
 * Rank and achievement callbacks; SdkBase forwards all three when one is set.
 */
package com.netease.ntunisdk.base;

import java.util.List;

public interface QueryRankListener {
    void onQueryRankFinished(List<AccountInfo> infos);

    void onUpdateRankFinished(boolean success);

    void onUpdateAchievement(boolean success);
}
