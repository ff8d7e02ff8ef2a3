/*
 * Hosts the offer wall dialog built by DxpUtil in a DialogFragment, rebuilding it from the host
 * activity each time onCreateDialog runs.
 */
package com.galratix.asdk.core.dxp.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.galratix.asdk.core.dxp.util.DxpUtil;

/**
 * DXP オファーウォール ダイアログ.
 */
public class DxpOfferWallDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return DxpUtil.createOfferWallDialog(getActivity());
    }
}
