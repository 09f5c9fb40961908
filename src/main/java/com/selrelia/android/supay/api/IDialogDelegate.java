/*
 * A callback that a dialog's owner implements to hear which button of which dialog was pressed.
 */
package com.selrelia.android.supay.api;

public interface IDialogDelegate {
	/**
	 * 对话框确定按钮点击回调
	 * @param dialogId 对话框Id
	 */
	public void dialogOK(final int dialogId);
	
	/**
	 * 对话框取消按钮点击回调
	 * @param dialogId 对话框Id
	 */
	public void dialogCancel(final int dialogId);
}
