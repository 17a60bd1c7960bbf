/*
 * Launches a tile's saved component by trying, in turn, the candidate strings produced by
 * launchComponentOrder from the saved, conventional and live components. For each candidate it
 * first uses LauncherApps when that component is in the package's live launcher list, then falls
 * back to startActivity, reusing the package's launch intent when it targets the same component. A
 * failed attempt is logged and the next candidate is tried.
 */
package com.ralnenia.smarthomepanel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import android.util.Log

private const val TAG = "PanelLaunch"

/**
 * Starts the tile's component. Entries still published through LauncherApps are
 * started there first; otherwise the activity is started directly.
 */
internal fun launchTile(activity: Activity, tile: Tile): Boolean {
    // A tile without a component, or with a string that does not parse as a flattened component
    // name, cannot be launched.
    val component = tile.component ?: return false
    val selected = ComponentName.unflattenFromString(component) ?: return false
    val packageManager = activity.packageManager
    val launcherApps = activity.getSystemService(LauncherApps::class.java)
    val user = Process.myUserHandle()
    // If LauncherApps refuses the query, the list is empty, so every candidate goes straight to
    // the direct startActivity path.
    val available = try {
        launcherApps.getActivityList(selected.packageName, user).map(LauncherActivityInfo::getComponentName)
    } catch (error: SecurityException) {
        emptyList()
    }
    val launchIntent = packageManager.getLaunchIntentForPackage(selected.packageName)
    val conventional = launchIntent?.component
    val attempts = launchComponentOrder(
        saved = component,
        canonical = conventional?.flattenToString(),
        live = available.map(ComponentName::flattenToString),
    )

    for (value in attempts) {
        val target = ComponentName.unflattenFromString(value) ?: continue
        if (target in available) {
            try {
                launcherApps.startMainActivity(target, user, null, null)
                Log.i(TAG, "LauncherApps accepted ${target.flattenToShortString()}")
                return true
            } catch (error: ActivityNotFoundException) {
                Log.w(TAG, "Launcher entry changed", error)
            } catch (error: SecurityException) {
                Log.w(TAG, "LauncherApps refused entry", error)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "Launcher entry unavailable", error)
            }
        }

        // Reached when the candidate is not published through LauncherApps or its start threw;
        // copying the launch intent keeps whatever that intent carries beyond the component.
        try {
            val intent = if (launchIntent != null && target == launchIntent.component) {
                Intent(launchIntent)
            } else {
                Intent.makeMainActivity(target)
            }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            activity.startActivity(intent)
            Log.i(TAG, "Package launch accepted ${target.flattenToShortString()}")
            return true
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "Activity no longer installed", error)
        } catch (error: SecurityException) {
            Log.w(TAG, "Activity not accessible", error)
        }
    }
    // Reached when every candidate failed or none parsed, including when the candidate list is
    // empty.
    return false
}
