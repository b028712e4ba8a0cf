/*
 * Reuses the label's creation and setParams flow but supplies a single-line EditText, so the same
 * JSON keys set its initial text, font size and colours.
 */
package com.lj.nativeview;

import android.widget.EditText;
import android.widget.TextView;

import com.lj.ljshell.Common.ContentViewManager;

public class ljNativeInputView extends ljNativeLabelView {
    public boolean Init()
    {
        m_strViewID = "input_" + ljNativeViewMgr.createViewID();
        return true;
    }

    @Override
    protected TextView createTextView()
    {
        EditText edit = new EditText(ContentViewManager.getInstance().getContex());
        edit.setSingleLine(true);
        return edit;
    }
}
