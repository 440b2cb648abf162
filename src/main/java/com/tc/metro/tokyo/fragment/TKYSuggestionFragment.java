/*
 * Shows a feedback form with two text fields, an optional contact field and an optional
 * screenshot, and sends it through the application object. The send action needs some text and a
 * network connection. It first submits the text, and only after that succeeds does it upload the
 * picture and clear the form. The picker result, the picture menu and the send path all share
 * picName (the label shown) and picPah (the cached copy that is uploaded and then deleted).
 */
package com.tc.metro.tokyo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.activity.TKYMainActivity;

import java.io.File;

/**
 * 意见与建议 Fragment
 */
public class TKYSuggestionFragment extends TKYMainBaseFragment {

	/**
	 * Request code passed to the picker and matched again in onActivityResult.
	 */
	private static final int CALL_PIC = 7;
	private EditText sugesstion_proposal;
	private EditText sugesstion_advice;
	private EditText sugesstion_contact;
	private TextView sugesstion_pic;
	private TKYApplication tkyApplication;
	/**
	 * Path of the compressed cache copy of the chosen picture; null when none is attached.
	 */
	private String picPah;
	/**
	 * Name shown for the chosen picture, taken from the picker's returned path; null means no
	 * picture, and the menu and send paths test this field.
	 */
	private String picName;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View views = inflater.inflate(R.layout.fragment_sugesstion, null);
		initTCActionbarFromView(views);
		tkyApplication = (TKYApplication) getHostActivity().getApplication();
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().disableImmersiveMode();
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		getTCActionBar().setTitle("意见与建议");
		// Hides the keyboard before opening the side menu.
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_list, -7 ,new OnClickListener() {
			public void onClick(View v) {
				TKYMainActivity parentActivity = (TKYMainActivity) getHostActivity();
				parentActivity.hideSoftKeyBroad(sugesstion_advice);
				parentActivity.showLeft();
			}
		});
		getTCActionBar().setRightAction("发送", R.color.tc_action_bar_btn_bg_blue, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String suggesstion = sugesstion_proposal.getEditableText().toString().trim();
				String advice = sugesstion_advice.getEditableText().toString().trim();
				// Sending needs at least one of the two main fields to be non-blank after
				// trimming; the contact field is optional and is sent untrimmed.
				if(TextUtils.isEmpty(suggesstion) && TextUtils.isEmpty(advice)) {
					new AlertDialog.Builder(getActivity()).setTitle("内容为空").setMessage("你是不是忘记填写内容了？")
					.setPositiveButton(android.R.string.yes, null)
					.show();
				} else {
					if(TCUtil.isNetAvailable(tkyApplication)) {
						ProgressDialog progressDialog = getHostActivity().getProgressDialog();
						progressDialog.setMessage("发送中...");
						progressDialog.show();
						// The last argument tells the server whether a picture will follow in a
						// separate upload.
						tkyApplication.advice(picName, suggesstion, advice, sugesstion_contact.getEditableText().toString(), 
								picPah != null , new TCStatusListener() {
							@Override
							public void onTCStatus(boolean isSuccess, Object object) {
								getHostActivity().getProgressDialog().dismiss();
								if(isSuccess) {
									Toast.makeText(tkyApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
									((TKYMainActivity)getHostActivity()).showLeft();
									if(picName != null) {
										// The upload call reads picName and picPah before reset()
										// below clears them, so it must stay ahead of reset(); its
										// callback deletes the file named by the result object
										// whether or not the upload worked.
										tkyApplication.advice(picName, picPah, new TCStatusListener() {
											public void onTCStatus(boolean isSuccess, Object object) {
												TCUtil.deleteFile((String)object);
												Toast.makeText(tkyApplication, "截图发送" + (isSuccess?"成功":"失败"), Toast.LENGTH_SHORT).show();
											}
										});
									}
									reset();
								} else {
									// On failure the form is left filled so the user can send
									// again.
									Toast.makeText(tkyApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						Toast.makeText(tkyApplication, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Each newly created view starts with no picture attached.
		picName = null;
		picPah = null;
		sugesstion_pic = (TextView) views.findViewById(R.id.sugesstion_pic);
		sugesstion_pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(picName != null) {
					new AlertDialog.Builder(getActivity())
					.setItems(new String[]{"重新上传","删除照片","取消"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Items map by index: 0 picks a new picture, 1 deletes the cached copy
							// and clears both fields, 2 (cancel) falls to default and does
							// nothing.
							switch(which) {
								case 0:
									getPicFromLib(CALL_PIC);
									break;
								case 1:
									TCUtil.deleteFile(picPah);
									picName = null;
									picPah = null;
									refreshPic();
									break;
								default:
									break;
							}
						}
					}).show();
				} else {
					getPicFromLib(CALL_PIC);
				}
			}
		});
		sugesstion_proposal = (EditText) views.findViewById(R.id.sugesstion_proposal);
		sugesstion_advice = (EditText) views.findViewById(R.id.sugesstion_advice);
		sugesstion_contact = (EditText) views.findViewById(R.id.sugesstion_contact);
		// Returning false lets the scroll view still handle the touch, so scrolling keeps working
		// while the keyboard is dismissed.
		views.findViewById(R.id.sugesstion_scroll).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getHostActivity().hideSoftKeyBroad(sugesstion_advice);
				return false;
			}
		});
		return views;
	}
	
	private void refreshPic() {
		if(picName == null) {
			sugesstion_pic.setText(R.string.cm_upload_screenshot);
		} else {
			sugesstion_pic.setText(picName);
		}
	}
	
	private void reset() {
		picName = null;
		picPah = null;
		refreshPic();
		sugesstion_proposal.setText(null);
		sugesstion_advice.setText(null);
		sugesstion_contact.setText(null);
		getHostActivity().hideSoftKeyBroad(sugesstion_advice);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A fresh target name is built from the current millisecond time, e.g. cache root + 12345
		// + ".png", so each pick writes its own file.
		String paltform_pic = TKYApplication.appCacheRoot + System.currentTimeMillis() + ".png";
		if(requestCode == CALL_PIC && resultCode == Activity.RESULT_OK) {
				String imagePath = getHostActivity().getPicFromIntent(data, paltform_pic);
				if(imagePath != null) {
					// The previous cached copy is deleted before the fields are replaced. The
					// label comes from the picker's path, while picPah points at the cache copy,
					// which is then compressed in place.
					TCUtil.deleteFile(picPah);
					picName = new File(imagePath).getName();
					picPah = paltform_pic;
					TCUtil.compressPic2NetSize(picPah);
					refreshPic();
				}
		}
	}
	
	@Override
	public int getLeftBtnWidth() {
		return getTCActionBar().tc_action_bar_left_btn.getWidth();
	}

	@Override
	public int getRightBtnWidth() {
		return getTCActionBar().tc_action_bar_right_btn.getWidth();
	}
}
