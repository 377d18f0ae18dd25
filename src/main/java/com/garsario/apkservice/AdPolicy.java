/*
 * Gate for showing an ad box; boxId is not consulted, so every box gets the same answer.
 */
package com.garsario.apkservice;

import android.content.Context;

import com.garsario.apkservice.util.DeviceHelper;

// 广告盒是否可以显示：由游戏的运行开关决定（assets/cha.pro 的 run）
final class AdPolicy
{
    static boolean isAllowed(Context context, String boxId)
    {
        return DeviceHelper.isRunEnabled(context);
    }
}
