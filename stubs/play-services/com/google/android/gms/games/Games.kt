// Stand-in for Google Play Games services (play-services-games is not served on Maven Central, and it works through
// the Play services app): clients bound to a signed-in account. Their tasks fail with "4: " (sign-in required) unless
// the account was granted the Play Games scope; the player is the local account, the achievements and leaderboard
// screens are Intents for the Play Games app.
package com.google.android.gms.games

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    const val ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS"
    const val ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD"
    const val EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID"

    @JvmStatic fun getGamesClient(context: Context, account: GoogleSignInAccount) = GamesClient(account)
    @JvmStatic fun getPlayersClient(context: Context, account: GoogleSignInAccount) = PlayersClient(context, account)
    @JvmStatic fun getAchievementsClient(context: Context, account: GoogleSignInAccount) = AchievementsClient(account)
    @JvmStatic fun getLeaderboardsClient(context: Context, account: GoogleSignInAccount) = LeaderboardsClient(account)

    internal fun <T> call(account: GoogleSignInAccount, block: () -> T): Task<T> =
        if (account.grantedScopes.any { it.scopeUri == GoogleSignInOptions.GAMES_LITE }) Tasks.forResult(block())
        else Tasks.forException(IllegalStateException("4: "))
}

class GamesClient internal constructor(private val account: GoogleSignInAccount) {
    fun setGravityForPopups(gravity: Int): Task<Void?> = Games.call(account) { gravityForPopups = gravity; null }
    fun setViewForPopups(view: View): Task<Void?> = Games.call(account) { viewForPopups = view; null }

    // The popup settings belong to the app's Play Games session, which every client of the app shares.
    companion object {
        var gravityForPopups: Int = 0
            private set
        var viewForPopups: View? = null
            private set
    }
}

class Player internal constructor(val iconImageUri: Uri)

class PlayersClient internal constructor(private val context: Context, private val account: GoogleSignInAccount) {
    val currentPlayer: Task<Player> get() = Games.call(account) {
        Player(Uri.parse("android.resource://${context.packageName}/mipmap/ic_launcher"))
    }
}

class AchievementsClient internal constructor(private val account: GoogleSignInAccount) {
    val achievementsIntent: Task<Intent> get() = Games.call(account) { Intent(Games.ACTION_VIEW_ACHIEVEMENTS) }
}

class LeaderboardsClient internal constructor(private val account: GoogleSignInAccount) {
    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        Games.call(account) { Intent(Games.ACTION_VIEW_LEADERBOARD).putExtra(Games.EXTRA_LEADERBOARD_ID, leaderboardId) }
}
