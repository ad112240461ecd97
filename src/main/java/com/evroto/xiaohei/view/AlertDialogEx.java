/*
 * Builds a themed dialog from the alert_dialog_ex layout. Builder collects a title, a message
 * given as text or as a custom view, and up to two buttons, and create() applies them to the
 * layout's views, hiding any part left unset. Each button wraps the caller's listener so that the
 * listener runs first and the dialog is then dismissed, unless the matching close flag was
 * cleared. A finished dialog keeps a reference to the Builder that produced it.
 */
package com.evroto.xiaohei.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

public class AlertDialogEx extends Dialog{
    /**
     * Set by Builder.create() so callers can reach the settings a dialog was built from; it stays
     * null for a dialog constructed directly.
     */
    private Builder builder;
    public Builder getBuilder() {
        return builder;
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
    }
    
    public AlertDialogEx (Context context, int theme) {
        super(context, theme);
    }
    
    public AlertDialogEx(Context context) {
        super(context);
    }
    
    /**
     * Setters return this so calls can chain. Nothing is inflated until create() runs, so setter
     * order does not matter, and a later call to the same setter overwrites an earlier one.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String msg;
        private String positiveButtonName;
        private String negativeButtonName;
        private View.OnClickListener clPositive;
        private View.OnClickListener clNegative;
        /**
         * Both close flags default to true, so a button dismisses the dialog after its listener
         * unless a setter passed false.
         */
        private boolean closeOnClickPbtn = true;
        private boolean closeOnClickNbtn = true;
        
        /**
         * Custom message view; when it is set, create() shows it in place of any text message.
         */
        private View vMsg;
        
        public Builder (Context context) {
            this.context = context;
        }
        
        public Builder setTitle (String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage (String msg) {
            this.msg = msg;
            return this;
        }
        
        public Builder setMessage (int stringId) {
            this.msg = context.getResources().getString(stringId);
            return this;
        }
        
        public Builder setMessage (View v) {
            this.vMsg = v;
            return this;
        }

        /**
         * A null name hides the button in create(). A null listener still shows the button, and a
         * click then only dismisses the dialog when closeOnClick is true.
         */
        public Builder setPositiveButton (String name, View.OnClickListener cl, boolean closeOnClick) {
            positiveButtonName = name;
            clPositive = cl;
            closeOnClickPbtn = closeOnClick;
            return this;
        }
        
        public Builder setPositiveButton (int nameId, View.OnClickListener cl, boolean closeOnClick) {
            positiveButtonName = context.getResources().getString(nameId);
            clPositive = cl;
            closeOnClickPbtn = closeOnClick;
            return this;
        }

        public Builder setNegativeButton (String name, View.OnClickListener cl, boolean closeOnClick) {
            negativeButtonName = name;
            clNegative = cl;
            closeOnClickNbtn = closeOnClick;
            return this;
        }
        
        public Builder setNegativeButton (int nameId, View.OnClickListener cl, boolean closeOnClick) {
            negativeButtonName = context.getResources().getString(nameId);
            clNegative = cl;
            closeOnClickNbtn = closeOnClick;
            return this;
        }
        
        /**
         * Inflates a new dialog with the dialogBaseTheme style on every call, then shows or hides
         * each section depending on which fields are set.
         */
        public AlertDialogEx create () {
            final AlertDialogEx dialog = new AlertDialogEx(context, R.style.dialogBaseTheme);
            dialog.setContentView(R.layout.alert_dialog_ex);
            dialog.setBuilder(this);
            
            // title
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
            View loTitle = dialog.findViewById(R.id.lo_title);
            // A null or empty title hides the whole title bar, not just the text.
            if (title != null && !"".equals(title)) {
                loTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            } else {
                loTitle.setVisibility(View.GONE);
            }
            
            // message
            TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_msg);
            LinearLayout loContent = (LinearLayout) dialog.findViewById(R.id.lo_view);

            // Text and custom view are settled in two passes. The second block runs last, so if
            // both msg and vMsg are set, the custom view is shown and the text is hidden. If
            // neither is set, both areas are gone.
            if(msg == null) {
                tvMsg.setVisibility(View.GONE);
            } else {
                tvMsg.setVisibility(View.VISIBLE);
                loContent.setVisibility(View.GONE);
                tvMsg.setText(msg);
            }
            
            if(vMsg == null) {
                loContent.setVisibility(View.GONE);
            } else {
                loContent.setVisibility(View.VISIBLE);
                tvMsg.setVisibility(View.GONE);
                loContent.addView(vMsg);
            }
            
            // buttons
            Button btnOk = (Button) dialog.findViewById(R.id.btn_positive);
            if(positiveButtonName == null) {
                btnOk.setVisibility(View.GONE);
            } else {
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setText(positiveButtonName);
                // The listener reads clPositive and closeOnClickPbtn through Builder.this at click
                // time. Setter calls made on this builder after create() therefore still change
                // how an already created dialog behaves.
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        if(clPositive != null) {
                            clPositive.onClick(paramView);
                        }
                        
                        if(Builder.this.closeOnClickPbtn)
                            dialog.dismiss();
                    }
                });
            }
            
            Button btnCancel = (Button) dialog.findViewById(R.id.btn_negative);
            if(negativeButtonName == null) {
                btnCancel.setVisibility(View.GONE);
            } else {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText(negativeButtonName);
                btnCancel.setOnClickListener(clNegative);
                // Mirrors the positive button: the caller's listener runs first, then the dialog
                // is dismissed when closeOnClickNbtn is true.
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View paramView) {
                        if(clNegative != null) {
                            clNegative.onClick(paramView);
                        }
                        
                        if(Builder.this.closeOnClickNbtn)
                            dialog.dismiss();
                    }
                });
            }

            return dialog;
        }
        
        /**
         * Builds a new dialog on each call and shows it; the dialog itself is not returned.
         */
        public void show() {
            create().show();
        }
    }
}
