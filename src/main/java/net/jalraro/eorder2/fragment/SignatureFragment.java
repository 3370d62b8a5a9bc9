/*
 * Captures a handwritten signature on a SignaturePad, writes it as a transparent bitmap to the
 * file path given in the arguments, and hands that path back to the hosting activity as an OK
 * result before finishing it. The destination argument is checked in onCreate. View references are
 * resolved in onViewCreated before the buttons are wired to the single onClick switch. Close
 * finishes the activity without setting a result, and clear only wipes the pad.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.BitmapUtils;

public class SignatureFragment extends BaseFragment implements View.OnClickListener {

    public static final String ARG_SIGNATURE_DESTINATION = "sig_destination";
    public static final String RESULT_ARG_SIGNATURE_DESTINATION = "signature_destination";

    /**
     * One holder lives as long as the fragment, and prepare overwrites its references each time a
     * view is created, so they point at the current view.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fails fast when the arguments or the key are absent, so onOkButtonClicked can later
        // read the destination without checking for its presence.
        if (getArguments() == null || !getArguments().containsKey(ARG_SIGNATURE_DESTINATION)) {
            throw new IllegalArgumentException("ARG_SIGNATURE_DESTINATION argument must be specified");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signature, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.prepare(view);
        registerListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                onClearButtonClicked();
                break;
            case R.id.btn_close:
                onCloseButtonClicked();
                break;
            case R.id.btn_ok:
                onOkButtonClicked();
                break;
        }
    }

    private void registerListeners() {
        viewHolder.clearBtn.setOnClickListener(this);
        viewHolder.closeBtn.setOnClickListener(this);
        viewHolder.okBtn.setOnClickListener(this);
    }

    private void onOkButtonClicked() {
        // An empty pad shows a toast and keeps the screen open, so nothing is written and no
        // result is set.
        if (viewHolder.signaturePad.isEmpty()) {
            Toast.makeText(getActivity(), R.string.not_signed, Toast.LENGTH_SHORT).show();
            return;
        }

        final Bitmap sigBitmap = viewHolder.signaturePad.getTransparentSignatureBitmap();
        final String sigDst = getArguments().getString(ARG_SIGNATURE_DESTINATION);
        // The bitmap is saved before the result is set, and the same argument string is echoed
        // back under the result key so the caller knows where to read the image.
        BitmapUtils.saveBitmap(sigDst, sigBitmap);
        final Intent intent = new Intent();
        intent.putExtra(RESULT_ARG_SIGNATURE_DESTINATION, sigDst);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void onCloseButtonClicked() {
        // No result is set here, so unless one was set earlier the caller receives the activity's
        // default canceled result.
        getActivity().finish();
    }

    private void onClearButtonClicked() {
        viewHolder.signaturePad.clear();
        viewHolder.signaturePad.setVisibility(View.GONE);
        viewHolder.signaturePad.setVisibility(View.VISIBLE);
    }

    /**
     * The fields stay null until prepare runs, so registerListeners must only be called after it.
     */
    private static class ViewHolder {
        View clearBtn, closeBtn, okBtn;
        SignaturePad signaturePad;

        void prepare(final View view) {
            clearBtn = view.findViewById(R.id.btn_clear);
            closeBtn = view.findViewById(R.id.btn_close);
            okBtn = view.findViewById(R.id.btn_ok);

            signaturePad = (SignaturePad) view.findViewById(R.id.signature_pad);
        }
    }
}
