// STAND-IN: replaces the view properties that the Gradle-only Kotlin Android Extensions plugin
// generates for layout/fragment_player; each looks its view up by id.
package kotlinx.android.synthetic.main.fragment_player.view

import android.view.View
import android.widget.ImageView
import com.garnelia.player.R
import com.garnelia.player.screens.custom_views.OverlayLoading
import com.google.android.exoplayer2.ui.PlayerView

val View.playerView: PlayerView get() = findViewById(R.id.playerView)
val View.errorImage: ImageView get() = findViewById(R.id.errorImage)
val View.loadingOverlay: OverlayLoading get() = findViewById(R.id.loadingOverlay)
