/*
 * Configured through chained setters before the dialog is shown; onCreate reads them once to fill
 * the inflated layout, so later changes don't reach views already built. The header colour also
 * tints the button text, and the button either calls the listener or dismisses the dialog itself.
 */
package com.privotix.unityplugin.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.R;

/**
 * A message with one button. The dialog type picks the header's icon and colour: 0 info, 1 help,
 * 2 wrong, 3 success, 4 warning.
 */
public class PromptDialog extends Dialog {

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    /**
     * ICONS and COLORS are indexed by the same type, so both arrays must keep the same length and
     * order.
     */
    private static final int[] ICONS = {R.mipmap.ic_info, R.mipmap.ic_help, R.mipmap.ic_wrong, R.mipmap.ic_success, R.mipmap.icon_warning};
    private static final int[] COLORS = {R.color.color_type_info, R.color.color_type_help, R.color.color_type_wrong, R.color.color_type_success, R.color.color_type_warning};

    private int mDialogType = 0;
    private boolean mAnimationEnable = false;
    /**
     * 0 means unset, and the layout's own text stays.
     */
    private int mContentTextId = 0;
    private int mPositiveTextId = 0;
    private OnPositiveListener mPositiveListener = null;

    public PromptDialog(Context context) {
        super(context, R.style.color_dialog);
    }

    /** Out of range counts as 0 (info). */
    public PromptDialog setDialogType(int type) {
        // Example: type 7 or -1 becomes 0, which keeps the array lookups in onCreate in range.
        mDialogType = (type >= 0 && type < ICONS.length) ? type : 0;
        return this;
    }

    /** With it, the dialog fades in when shown. */
    public PromptDialog setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    public PromptDialog setContentText(int textId) {
        mContentTextId = textId;
        return this;
    }

    public PromptDialog setPositiveListener(int textId, OnPositiveListener listener) {
        mPositiveTextId = textId;
        mPositiveListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_promptdialog);

        // Looked up once and reused for both the header background and the button text.
        int color = getContext().getResources().getColor(COLORS[mDialogType]);
        findViewById(R.id.topLayout).setBackgroundColor(color);
        ((ImageView) findViewById(R.id.logoIv)).setImageResource(ICONS[mDialogType]);
        if (mContentTextId != 0) {
            ((TextView) findViewById(R.id.tvContent)).setText(mContentTextId);
        }
        Button button = (Button) findViewById(R.id.btnPositive);
        if (mPositiveTextId != 0) {
            button.setText(mPositiveTextId);
        }
        button.setTextColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, closing is left to it, and the dialog stays open unless the
                // listener dismisses it.
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(PromptDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAnimationEnable) {
            // Loaded on every start, so the fade plays each time the dialog is shown, not just the
            // first.
            findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }
}
