/*
 * Binds the player screen's layout to typed view references, so callers can reach its emergency,
 * ticker, media, web and overlay views without repeated id lookups. Either inflate overload
 * inflates the layout and hands the tree to bind, or a caller passes an existing tree to bind
 * directly. bind looks up eighteen ids under the root in a fixed order. The root field is not
 * looked up: it is filled with the root view itself. Any missing view aborts the binding with an
 * exception that names the first id not found in that order.
 */
package sk.welviren.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.welviren.player.R;

public final class ActivityPlayerBinding implements ViewBinding {
    /**
     * The same object as the public root field, because bind passes the cast root view for both.
     */
    private final FrameLayout rootView;

    public final TextView emCategory;

    public final TextView emHeadline;

    public final TextView emInstruction;

    public final TextView emMessage;

    public final LinearLayout emergencyOverlay;

    /**
     * One of two image views, imageView and imageViewNext, that bind looks up separately, so the
     * layout must define both ids.
     */
    public final ImageView imageView;

    public final ImageView imageViewNext;

    public final TextView infoText;

    public final FrameLayout mediaZone;

    public final PlayerView playerView;

    /**
     * Not found by id: bind assigns the root view itself here, so this field and getRoot() always
     * return the same FrameLayout.
     */
    public final FrameLayout root;

    /**
     * Typed as plain View, so any view class with this id passes the lookup without a cast
     * failure; the same holds for tickerAccent.
     */
    public final View sleepOverlay;

    public final View tickerAccent;

    public final LinearLayout tickerBar;

    public final TextView tickerClock;

    public final FrameLayout tickerScroll;

    public final TextView tickerText;

    public final WebView webView;

    public final FrameLayout zoneOverlay;

    /**
     * Only bind calls this, and only after all eighteen lookups have succeeded, so none of the
     * fields is ever null.
     */
    private ActivityPlayerBinding(FrameLayout rootView, TextView emCategory, TextView emHeadline,
            TextView emInstruction, TextView emMessage, LinearLayout emergencyOverlay,
            ImageView imageView, ImageView imageViewNext, TextView infoText, FrameLayout mediaZone,
            PlayerView playerView, FrameLayout root, View sleepOverlay, View tickerAccent,
            LinearLayout tickerBar, TextView tickerClock, FrameLayout tickerScroll,
            TextView tickerText, WebView webView, FrameLayout zoneOverlay) {
        this.rootView = rootView;
        this.emCategory = emCategory;
        this.emHeadline = emHeadline;
        this.emInstruction = emInstruction;
        this.emMessage = emMessage;
        this.emergencyOverlay = emergencyOverlay;
        this.imageView = imageView;
        this.imageViewNext = imageViewNext;
        this.infoText = infoText;
        this.mediaZone = mediaZone;
        this.playerView = playerView;
        this.root = root;
        this.sleepOverlay = sleepOverlay;
        this.tickerAccent = tickerAccent;
        this.tickerBar = tickerBar;
        this.tickerClock = tickerClock;
        this.tickerScroll = tickerScroll;
        this.tickerText = tickerText;
        this.webView = webView;
        this.zoneOverlay = zoneOverlay;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent with attachToParent false, so the tree is returned detached and the
     * parent is never touched.
     */
    public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false even when a parent is given, so the parent only
        // supplies layout parameters and the explicit addView below does the attaching. Passing
        // attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPlayerBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // Each failed lookup breaks out of this block with id set to the view it was looking for.
        // Because the block ends with a return, the throw after it runs only on such a break.
        missingId: {
            id = R.id.emCategory;
            // The cast to the variable's type happens at this assignment, so a view with the right
            // id but the wrong class fails with a ClassCastException instead of the null check.
            TextView emCategory = ViewBindings.findChildViewById(rootView, id);
            if (emCategory == null) {
                break missingId;
            }

            id = R.id.emHeadline;
            TextView emHeadline = ViewBindings.findChildViewById(rootView, id);
            if (emHeadline == null) {
                break missingId;
            }

            id = R.id.emInstruction;
            TextView emInstruction = ViewBindings.findChildViewById(rootView, id);
            if (emInstruction == null) {
                break missingId;
            }

            id = R.id.emMessage;
            TextView emMessage = ViewBindings.findChildViewById(rootView, id);
            if (emMessage == null) {
                break missingId;
            }

            id = R.id.emergencyOverlay;
            LinearLayout emergencyOverlay = ViewBindings.findChildViewById(rootView, id);
            if (emergencyOverlay == null) {
                break missingId;
            }

            id = R.id.imageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.imageViewNext;
            ImageView imageViewNext = ViewBindings.findChildViewById(rootView, id);
            if (imageViewNext == null) {
                break missingId;
            }

            id = R.id.infoText;
            TextView infoText = ViewBindings.findChildViewById(rootView, id);
            if (infoText == null) {
                break missingId;
            }

            id = R.id.mediaZone;
            FrameLayout mediaZone = ViewBindings.findChildViewById(rootView, id);
            if (mediaZone == null) {
                break missingId;
            }

            id = R.id.playerView;
            // PlayerView comes from the media3 UI library. If the layout gives that id to a view
            // of another class, the lookup fails here with a ClassCastException.
            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            // This cast runs before the remaining lookups, so a root that is not a FrameLayout
            // fails here with a ClassCastException, even if later views are also missing.
            FrameLayout root = (FrameLayout) rootView;

            id = R.id.sleepOverlay;
            View sleepOverlay = ViewBindings.findChildViewById(rootView, id);
            if (sleepOverlay == null) {
                break missingId;
            }

            id = R.id.tickerAccent;
            View tickerAccent = ViewBindings.findChildViewById(rootView, id);
            if (tickerAccent == null) {
                break missingId;
            }

            id = R.id.tickerBar;
            LinearLayout tickerBar = ViewBindings.findChildViewById(rootView, id);
            if (tickerBar == null) {
                break missingId;
            }

            id = R.id.tickerClock;
            TextView tickerClock = ViewBindings.findChildViewById(rootView, id);
            if (tickerClock == null) {
                break missingId;
            }

            id = R.id.tickerScroll;
            FrameLayout tickerScroll = ViewBindings.findChildViewById(rootView, id);
            if (tickerScroll == null) {
                break missingId;
            }

            id = R.id.tickerText;
            TextView tickerText = ViewBindings.findChildViewById(rootView, id);
            if (tickerText == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            id = R.id.zoneOverlay;
            FrameLayout zoneOverlay = ViewBindings.findChildViewById(rootView, id);
            if (zoneOverlay == null) {
                break missingId;
            }

            // rootView is cast again for the private field, so rootView and root hold the same
            // object.
            return new ActivityPlayerBinding((FrameLayout) rootView, emCategory, emHeadline,
                    emInstruction, emMessage, emergencyOverlay, imageView, imageViewNext, infoText,
                    mediaZone, playerView, root, sleepOverlay, tickerAccent, tickerBar, tickerClock,
                    tickerScroll, tickerText, webView, zoneOverlay);
        }
        // Converts the failing id into its full resource name, such as
        // sk.welviren.player:id/tickerBar, so the message shows which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
