/*
 * A menu screen whose buttons either open other screens through MainActivity.show, passing More as
 * the source screen, or start updates. The notice and real-bus buttons first check for newer data.
 * When there is some, a WaitDialog2 runs the download and then the load in onBegin. onFinish then
 * either refreshes MainActivity's state or shows a failure toast. The app-update button opens
 * DownAppDialog only when AppUpdate reports an update.
 */
package com.melreto.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class MoreLayout extends LayoutView
{
	public MoreLayout(Context context)
	{
		super(context, LayoutType.More, false, true);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.more, this, true);
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				back();
			}		
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				close();
			}			
		});
		
		findViewById(R.id.btn_metro).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// The hosting Context must be a MainActivity; otherwise these casts throw
				// ClassCastException.
				MainActivity activity = (MainActivity)getContext();
				activity.show(LayoutType.More, LayoutType.Metro);
			}
		});
		
		findViewById(R.id.btn_feedback).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				MainActivity activity = (MainActivity)getContext();
				activity.show(LayoutType.More, LayoutType.Feedback);
			}
		});
		
		findViewById(R.id.btn_notice).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(Bulletin.IsUpdate() == true)
				{
					WaitDialog2.OnTask task = new WaitDialog2.OnTask()
					{
						@Override
						public boolean onBegin()
						{
							// Returns true only when Update succeeded and Read was then called.
							if(Bulletin.Update(getContext()) == true)
							{
								Bulletin.Read(getContext());
								return true;
							}
							return false;
						}

						@Override
						public void onFinish(boolean isSuccess)
						{
							if(isSuccess == true)
							{
								MainActivity activity = (MainActivity)getContext();
								// UpdateState is called before the Notice screen is opened.
								activity.UpdateState();
								activity.show(LayoutType.More, LayoutType.Notice);
							}
							else
								showToast(R.string.update_bulletin_failed);
						}	
					};
					new WaitDialog2(getContext(), task).start();
				}
				else
				{
					MainActivity activity = (MainActivity)getContext();
					// Without a newer bulletin, Notice opens at once with no download step.
					activity.show(LayoutType.More, LayoutType.Notice);
				}
			}
			
		});
		
		findViewById(R.id.btn_realbus_update).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(RealLine.IsUpdate())
				{
					WaitDialog2.OnTask task = new WaitDialog2.OnTask()
					{
						@Override
						public boolean onBegin()
						{
							if(RealLine.Update(getContext()) == true)
							{
								RealLine.Read(getContext());
								return true;
							}
							return false;
						}

						@Override
						public void onFinish(boolean isSuccess)
						{
							if(isSuccess == true)
							{
								MainActivity activity = (MainActivity)getContext();
								// Unlike the bulletin path, success here stays on this screen and
								// only refreshes MainActivity's state.
								activity.UpdateState();
							}
							else
								showToast(R.string.update_realbus_failed);
						}	
					};
					new WaitDialog2(getContext(), task).start();
				}
				else
					showToast(R.string.update_realbus_tip);
			}
		});
		
		findViewById(R.id.btn_apk_update).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(AppUpdate.IsUpdate())
				{
					DownAppDialog dlg = new DownAppDialog(getContext());
					dlg.show();
				}
				else
					showToast(R.string.update_apk_tip);
			}
		});
	}
	
	@Override
	protected void showToast(int resid)
	{
		// 创建一个Toast提示消息
		Toast toast = Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT);
		// 设置Toast提示消息在屏幕上的位置
		toast.setGravity(Gravity.CENTER, 0, 0);
		// 显示消息
		toast.show();
	}
	@Override
	public void show(LayoutType preType)
	{
		super.show(preType);
	}
}
