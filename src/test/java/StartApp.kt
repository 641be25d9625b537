/*
 * Smoke test: launches the launcher activity under Robolectric and prints each visible, non-empty
 * text.
 */
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blinkplayer.Activity.ParentalControlActivitity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as its launcher activity and prints every text the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        show(Robolectric.buildActivity(ParentalControlActivitity::class.java).setup().get().window.decorView)
    }

    /**
     * Walks the view tree depth-first, printing a TextView's text before visiting any children it
     * has as a group.
     */
    private fun show(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
