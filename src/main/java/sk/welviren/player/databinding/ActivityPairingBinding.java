/*
 * Binds the pairing screen's layout to typed view references so callers can use each view without
 * looking up ids again. Callers either inflate the layout through one of the inflate overloads,
 * which pass the new tree to bind, or call bind directly on a tree they already hold. bind looks
 * up nine required ids under the root in a fixed order and builds the binding only when all of
 * them are found; otherwise it throws, naming the first missing view. The views are exposed as
 * final fields, and the top ScrollView is returned by getRoot.
 */
package sk.welviren.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.welviren.player.R;

public final class ActivityPairingBinding implements ViewBinding {
    /**
     * The layout's top view, returned by getRoot. bind casts the passed root to ScrollView, so a
     * root of another type fails with a ClassCastException.
     */
    private final ScrollView rootView;

    public final EditText codeInput;

    public final Button pairButton;

    public final LinearLayout qrBox;

    public final Button qrButton;

    public final TextView qrCodeText;

    public final ImageView qrImage;

    public final TextView qrStatus;

    public final EditText serverInput;

    public final TextView statusText;

    /**
     * Only bind calls this, and only after every view has been found, so none of the fields is
     * ever null.
     */
    private ActivityPairingBinding(ScrollView rootView, EditText codeInput, Button pairButton,
            LinearLayout qrBox, Button qrButton, TextView qrCodeText, ImageView qrImage,
            TextView qrStatus, EditText serverInput, TextView statusText) {
        this.rootView = rootView;
        this.codeInput = codeInput;
        this.pairButton = pairButton;
        this.qrBox = qrBox;
        this.qrButton = qrButton;
        this.qrCodeText = qrCodeText;
        this.qrImage = qrImage;
        this.qrStatus = qrStatus;
        this.serverInput = serverInput;
        this.statusText = statusText;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent with attachToParent false, so the new tree has no parent and the null
     * parent is never dereferenced.
     */
    public static ActivityPairingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPairingBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false even when a parent is given, so the parent only
        // supplies layout parameters and the explicit addView below does the attaching. A null
        // parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.activity_pairing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPairingBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // The block ends in a return, so it can only be left through a break. The code after the
        // block therefore runs only when a view is missing, with id holding that view's id.
        missingId: {
            id = R.id.codeInput;
            // The result type is taken from the variable, so a view with this id but of another
            // class fails with a ClassCastException rather than reaching the null check.
            EditText codeInput = ViewBindings.findChildViewById(rootView, id);
            if (codeInput == null) {
                break missingId;
            }

            id = R.id.pairButton;
            Button pairButton = ViewBindings.findChildViewById(rootView, id);
            if (pairButton == null) {
                break missingId;
            }

            id = R.id.qrBox;
            LinearLayout qrBox = ViewBindings.findChildViewById(rootView, id);
            if (qrBox == null) {
                break missingId;
            }

            id = R.id.qrButton;
            Button qrButton = ViewBindings.findChildViewById(rootView, id);
            if (qrButton == null) {
                break missingId;
            }

            id = R.id.qrCodeText;
            TextView qrCodeText = ViewBindings.findChildViewById(rootView, id);
            if (qrCodeText == null) {
                break missingId;
            }

            id = R.id.qrImage;
            ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
            if (qrImage == null) {
                break missingId;
            }

            id = R.id.qrStatus;
            TextView qrStatus = ViewBindings.findChildViewById(rootView, id);
            if (qrStatus == null) {
                break missingId;
            }

            id = R.id.serverInput;
            EditText serverInput = ViewBindings.findChildViewById(rootView, id);
            if (serverInput == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            return new ActivityPairingBinding((ScrollView) rootView, codeInput, pairButton, qrBox,
                    qrButton, qrCodeText, qrImage, qrStatus, serverInput, statusText);
        }
        // Turns the id into its resource name, such as sk.welviren.player:id/codeInput, so the
        // exception message names the view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
