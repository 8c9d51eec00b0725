/*
 * Drives a Bluetooth SPP label printer from one worker thread. Public do_* calls may come from any
 * thread: they check the instance under LOCK and post a message, and handleMessage then feeds that
 * message to the main state machine, which hands bond and discovery events on to a second, bond
 * machine. The main machine walks disconnected → bonding → socket connect → parameter read → idle,
 * and from idle into check, print, get-param or set-param sub-states, driven by replies that the
 * socket reader decodes into mIsPrintable, mBufferSize and mOngoingParam. A message that the
 * current state cannot take yet is parked in mPendingMessages and replayed later, and cancel
 * requests are bits in mAsyncCancels that are checked before dispatch. do_init must come first;
 * do_quit tears everything down.
 */
package com.prilania.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.prilania.bluetooth.BluetoothUtils;
import com.prilania.bluetooth.SocketPackageReader;
import com.prilania.common.KMApplication;
import com.prilania.common.KMInteger;
import com.prilania.common.KMLog;
import com.prilania.common.KMMessage;
import com.prilania.common.MiniFsm;
import com.prilania.common.WaitEvent;
import com.prilania.common.WorkThread;
import com.prilania.lpapi.IAtBitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class is also its own callback: every internal report goes through the on* methods below,
 * which log it and forward it to mCallback, so internal code and external listeners share one
 * path.
 */
public class RenviVel_2 extends WorkThread
    implements IKMPrinter2, IKMPrinter2.IKMPrinterCallback2
{
	public static final KMLog Log=KMLog.getLog("Bluetooth.Printer");


	/**
	 * Shared instance handed out by getInstance; do_quit clears it when it is this object, so the
	 * next getInstance builds a fresh one.
	 */
	private static RenviVel_2 sInstance;


	/**
	 * Creates the instance lazily under the class lock, so racing callers get one object. The
	 * instance is not started here; the caller must still call do_init.
	 */
	public static IKMPrinter2 getInstance()
	{
		synchronized (RenviVel_2.class)
		{
			if (sInstance == null)
			{
				sInstance =new RenviVel_2();
				Log.d("RenviVel.getInstance() created.");
			}
			return sInstance;
		}
	}


	/**
	 * Gives an independent instance that sInstance does not track, so quitting it leaves the
	 * shared one alone.
	 */
	public static IKMPrinter2 newInstance()
	{
		return new RenviVel_2();
	}


	public static boolean getSupportOldPackage()
	{
		return true;
	}


	/**
	 * Does nothing; the thread, machines and receivers are all set up through do_init and init2.
	 */
	private RenviVel_2()
	{

	}


	/**
	 * A null context falls back to the application-wide one, and the application context is what
	 * gets stored, so no Activity passed in is kept alive. A callback equal to this is dropped,
	 * because the forwarding on* methods would otherwise call themselves without end. Returns true
	 * only when the thread started and WhatInit was queued.
	 */
	@Override
	public boolean do_init(Context context, IKMPrinterCallback callback)
	{
		if (context == null)
		{
			context =KMApplication.getContext();
			if (context == null)
			{
				return false;
			}
		}
		synchronized (LOCK)
		{
			mContext = context.getApplicationContext();
			mCallback =callback == this? null: callback;
		}
		// mContext is set before the thread starts, because init2 registers its broadcast receiver
		// through it. If start fails, fini releases what was set.
		if (! start(8))
		{
			Log.e("RenviVel.do_init() start thread failed!");
			fini();
		}
		else
		{
			Log.v("RenviVel.do_init() success.");
			return sendMessage(WhatInit);
		}
		return false;
	}


	@Override
	public void do_quit()
	{
		// The callback is cleared first, so nothing queued behind this point notifies the caller
		// any more.
		synchronized (LOCK)
		{
			mCallback =null;
			if (this == sInstance)
			{
				sInstance = null;
			}
		}
		if (isValid())
		{
			removeAllMessages();
			// Marks every action in WhatAllMask as cancelled except WhatDisconnect. The
			// WhatDisconnect posted next therefore still reaches the main machine and closes the
			// socket, while other queued requests are diverted to onCancelMessage.
			cancelAsyncActions(WhatAllMask, WhatDisconnect);
			sendMessage(WhatDisconnect);
			Log.v("RenviVel.do_quit() ...");
		}
		super.quit();
	}


	@Override
	public boolean do_connect(PrinterAddress printerAddress)
	{
		// Needs a valid address and a started instance. The address is stored as
		// mReqConnectAddress before posting, so do_reconnect, do_print and the other job calls
		// have a target even once the link drops.
		if (printerAddress != null && printerAddress.isValid() && isValid())
		{
			synchronized (LOCK)
			{
				mReqConnectAddress =printerAddress;
			}
			return sendMessage(WhatConnect, printerAddress);
		}
		return false;
	}


	@Override
	public boolean do_connect(String printerName)
	{
		// If the name lookup yields null, do_connect rejects it and returns false.
		return do_connect(BluetoothUtils.getPrinterByName(printerName));
	}


	@Override
	public boolean do_connectSync(PrinterAddress printerAddress)
	{
		// After queuing the connect, the state decides the wait. Disconnected with no known device
		// address and no first printer from Factory returns false at once. Any other Disconnected
		// case falls through into the Connecting case, which waits up to 4500 ms (3000 + 1500) for
		// Connected and returns false if that time passes. Any other state, such as Connected,
		// returns true at once.
		if (do_connect(printerAddress))
		{
			switch (getPrinterState())
			{
			case Disconnected:
				if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && Factory.getFirstPrinter() == null)
				{
					break;
				}
			case Connecting:
				if (! do_waitPrinterState(PrinterState.Connected, 3000L + 1500L))
				{
					break;
				}
			default:
				return true;
			}
		}
		return false;
	}


	@Override
	public boolean do_connectSync(String printerName)
	{
		return do_connectSync(BluetoothUtils.getPrinterByName(printerName));
	}


	@Override
	public void do_disconnect()
	{
		if (isValid())
		{
			// Cancels queued and parked print/param jobs and any connect or reconnect still
			// pending, so an earlier connect request cannot bring the link back up after this
			// disconnect.
			do_cancel(WhatMainJobMask | WhatConnect | WhatReconnect);
			sendMessage(WhatDisconnect);
		}
	}


	@Override
	public boolean do_reconnect()
	{
		return do_reconnect(false);
	}


	/**
	 * Reuses the last address passed to do_connect; returns false if there never was one. bRetry
	 * becomes arg1 = 1, which the disconnected and pending states pass on into the bonding state,
	 * so that a retry does not report Connecting again.
	 */
	public boolean do_reconnect(boolean bRetry)
	{
		if (isValid())
		{
			PrinterAddress connectAddress;
			synchronized (LOCK)
			{
				if (mReqConnectAddress == null)
				{
					return false;
				}
				connectAddress =mReqConnectAddress;
			}
			return sendMessage(WhatReconnect, (bRetry? 1: 0), connectAddress);
		}
		return false;
	}


	@Override
	public boolean do_reconnectSync()
	{
		// Same decision and 4500 ms wait as do_connectSync, applied to the reconnect.
		if (do_reconnect())
		{
			switch (getPrinterState())
			{
			case Disconnected:
				if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && Factory.getFirstPrinter() == null)
				{
					break;
				}
			case Connecting:
				if (! do_waitPrinterState(PrinterState.Connected, 3000L + 1500L))
				{
					break;
				}
			default:
				return true;
			}
		}
		return false;
	}


	/**
	 * millis becomes an absolute deadline on the uptime clock; a negative value waits forever. The
	 * loop sleeps in slices of at most 100 ms, and onStateChange wakes it early. Example: millis
	 * 4500 at uptime 10000 gives deadline 14500; at 14450 it waits 50 ms, and at 14501 it returns
	 * false. A remaining time of exactly 0 still waits 1 ms before the final check.
	 */
	@Override
	public boolean do_waitPrinterState(PrinterState state, long millis)
	{
		if (millis >= 0)
		{
			millis += SystemClock.uptimeMillis();
		}
		while (state != getPrinterState())
		{
			long waitms =100L;
			if (millis >= 0)
			{
				waitms =millis - SystemClock.uptimeMillis();
				if (waitms < 0)
				{
					return false;
				}
				else if (waitms == 0L)
				{
					waitms =1L;
				}
				else if (waitms > 100L)
				{
					waitms =100L;
				}
			}
			mStateEvent.waitUntil(waitms);
		}
		return true;
	}


	@Override
	public boolean do_print(Bitmap bmp, Bundle printParam)
	{
		// A null Bundle gets defaults: quality and density -1, direction 0, one copy. Only a prior
		// connect request is needed, not a live link, because the machine reconnects when a job
		// arrives while it is down. true means queued; the outcome arrives through
		// onPrintProgress.
		if (bmp != null)
		{
			if (printParam == null)
			{
				printParam =new Bundle();
				printParam.putInt("PRINT_QUALITY", -1);
				printParam.putInt("PRINT_DENSITY", -1);
				printParam.putInt("PRINT_DIRECTION", 0);
				printParam.putInt("PRINT_COPIES", 1);
			}
			synchronized (LOCK)
			{
				if (! isValid())
				{
					return false;
				}
				if (mReqConnectAddress == null)
				{
					return false;
				}
			}
			return sendMessage(WhatPrintBitmap, new PrintMessage(bmp, printParam));
		}
		return false;
	}


	@Override
	public boolean do_print(IAtBitmap api, Bundle printParam)
	{
		if (api != null)
		{
			synchronized (LOCK)
			{
				if (! isValid())
				{
					return false;
				}
				if (mReqConnectAddress == null)
				{
					return false;
				}
			}
			// Only a getJobPages result of 0 goes on to print. Each page becomes its own
			// WhatPrintBitmap sharing one Bundle, and the first page that fails to queue stops the
			// loop while earlier pages stay queued.
			List<Bitmap> jobPages =new ArrayList<Bitmap>();
			if (api.getJobPages(jobPages) == 0)
			{
				for (Bitmap bmp: jobPages)
				{
					if (! do_print(bmp, printParam))
					{
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}


	@Override
	public void do_cancel()
	{
		// With no argument, only print jobs are cancelled.
		do_cancel(WhatPrintBitmap);
	}


	@Override
	public void do_cancel(int actions)
	{
		// Setting the bits first makes handleMessage divert messages of these kinds that are
		// already queued; the WhatCancel posted next carries the same bits to the machines and to
		// the parked list. Both steps run under LOCK, so fini cannot clear the instance between
		// the check and the post.
		synchronized (LOCK)
		{
			if (isValid())
			{
				cancelAsyncActions(actions);
				sendMessage(WhatCancel, actions);
			}
		}
	}


	@Override
	public boolean do_refresh()
	{
		synchronized (LOCK)
		{
			if (! isValid())
			{
				return false;
			}
			if (mReqConnectAddress == null)
			{
				return false;
			}
		}
		return sendMessage(WhatRefreshPrinterParam);
	}


	@Override
	public boolean do_bond(String macAddress)
	{
		return do_bond(macAddress, null);
	}


	@Override
	public boolean do_bond(String macAddress, String password)
	{
		// A null password becomes "0000" in BondDeviceMessage. WhatBondDevice lies inside
		// WhatBondFsmMask, so onMainTreat hands it to the bond machine.
		if (! TextUtils.isEmpty(macAddress) && isValid())
		{
			return sendMessage(WhatBondDevice, new BondDeviceMessage(macAddress, password));
		}
		return false;
	}


	@Override
	public boolean onNfcDiscovery(Intent ndefIntent)
	{
		// The NFC intent is handled in handleMessage itself and never reaches the machines.
		if (ndefIntent != null && isValid())
		{
			return sendMessage(WhatNfcDiscovery, ndefIntent);
		}
		return false;
	}


	@Override
	public boolean startDeviceDiscovery(AddressType type)
	{
		synchronized (LOCK)
		{
			if (! isValid())
			{
				return false;
			}
		}
		// Only SPP discovery exists; any other type returns false without posting.
		switch (type)
		{
		case SPP:
			return sendMessage(WhatSppDiscovery);
		default:
			return false;
		}
	}


	@Override
	public boolean setPrinterParam(Bundle printerParam)
	{
		// A null or empty Bundle is rejected before anything is queued.
		if (printerParam != null && printerParam.size() > 0)
		{
			synchronized (LOCK)
			{
				if (! isValid())
				{
					return false;
				}
				if (mReqConnectAddress == null)
				{
					return false;
				}
			}
			return sendMessage(WhatSetPrinterParam, printerParam);
		}
		return false;
	}


	@Override
	public PrinterState getPrinterState()
	{
		synchronized (LOCK)
		{
			return mPrinterState;
		}
	}


	/**
	 * Connected2 is stored as Connected but notifies even when the state is already Connected,
	 * which lets a repeated connect to the same printer report success again; the callback
	 * receives Connected2 itself. Nothing is notified while mPrinterAddress is null. The callback
	 * runs outside LOCK.
	 */
	protected void setPrinterState(PrinterState printerState)
	{
		PrinterAddress notifyAddress =null;
		synchronized (LOCK)
		{
			if (printerState == PrinterState.Connected2)
			{
				mPrinterState =PrinterState.Connected;
				notifyAddress =mPrinterAddress;
			}
			else if (mPrinterState != printerState)
			{
				mPrinterState =printerState;
				notifyAddress =mPrinterAddress;
			}
		}
		if (notifyAddress != null)
		{
			onStateChange(notifyAddress, printerState);
		}
	}


	@Override
	public void onProgressInfo(ProgressInfo info, Object addiInfo)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onProgressInfo(%s, %s)", info, addiInfo);
		}
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			callback.onProgressInfo(info, addiInfo);
		}
	}


	@Override
	public void onStateChange(PrinterAddress address, PrinterState state)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onStateChange(%s, %s)", address, state);
		}
		// Wakes threads in do_waitPrinterState before the callback runs, so a synchronous connect
		// sees the new state at once.
		mStateEvent.wakeupAllIf();
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			callback.onStateChange(address, state);
		}
	}


	@Override
	public void onPrintProgress(PrinterAddress address, Bitmap bitmap, PrintProgress progress, Object addiInfo)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onPrintProgress(%s, %s, %s, %s)", address, bitmap, progress, addiInfo);
		}
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			callback.onPrintProgress(address, bitmap, progress, addiInfo);
		}
	}


	@Override
	public void onPrinterDiscovery(PrinterAddress address, PrinterInfo printerInfo)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onPrinterDiscovery(%s, %s)", address, printerInfo);
		}
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			callback.onPrinterDiscovery(address, printerInfo);
		}
	}


	/**
	 * This and the next three hooks reach only a callback that implements IKMPrinterCallback2; a
	 * plain IKMPrinterCallback gets nothing for them.
	 */
	@Override
	public void onBondProgress(PrinterAddress address, GeneralProgress progress)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onBondProgress(%s, %s)", address, progress);
		}
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			if (callback instanceof IKMPrinterCallback2)
			{
				IKMPrinterCallback2 callback2 =(IKMPrinterCallback2)callback;
				callback2.onBondProgress(address, progress);
			}
		}
	}


	@Override
	public void onSetParamProgress(PrinterAddress address, GeneralProgress progress)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onSetParamProgress(%s, %s)", address, progress);
		}
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			if (callback instanceof IKMPrinterCallback2)
			{
				IKMPrinterCallback2 callback2 =(IKMPrinterCallback2)callback;
				callback2.onSetParamProgress(address, progress);
			}
		}
	}


	@Override
	public void onPrinterParamChanged(PrinterAddress address, PrinterParam oldParam, PrinterParam newParam)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onPrinterParamChanged(%s, %s, %s)", address, oldParam, newParam);
		}
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			if (callback instanceof IKMPrinterCallback2)
			{
				IKMPrinterCallback2 callback2 =(IKMPrinterCallback2)callback;
				callback2.onPrinterParamChanged(address, oldParam, newParam);
			}
		}
	}


	@Override
	public void onDeviceDiscovery(GeneralProgress progress, Object addiInfo)
	{
		if (Log.iEnabled())
		{
			Log.i("", "onDeviceDiscovery(%s, %s)", progress, addiInfo);
		}
		IKMPrinterCallback callback =getCallback();
		if (callback != null)
		{
			if (callback instanceof IKMPrinterCallback2)
			{
				IKMPrinterCallback2 callback2 =(IKMPrinterCallback2)callback;
				callback2.onDeviceDiscovery(progress, addiInfo);
			}
		}
	}


	/**
	 * Returns null once fini has cleared mContext, so events that arrive late, from the socket
	 * reader or the connect thread, reach no listener.
	 */
	protected IKMPrinterCallback getCallback()
	{
		synchronized (LOCK)
		{
			return isValid()? mCallback: null;
		}
	}


	@Override
	protected void init2()
	{
		super.init2();
		// Each machine first runs its pre-hook (onMainTreat, onBondTreat) and falls back to the
		// per-state handler through super.treatEvent only when the hook answers RESULT_NOTTREATED.
		mMainFsm =new MiniFsm() {

			@Override
			public int treatEvent(int event, int wparam, Object lparam)
			{
				if (Log.vEnabled())
				{
					Log.v("", "Main treatEvent(0x%08X, 0x%08X, %d, ..)", getActiveState(), event, wparam);
				}
				int ret =onMainTreat(event, wparam, lparam);
				if (ret == RESULT_NOTTREATED)
				{
					ret =super.treatEvent(event, wparam, lparam);
				}
				return ret;
			}

			@Override
			protected void onStateChange(int oldState, int newState)
			{
				if (Log.vEnabled())
				{
					Log.v("", "Main onStateChange(0x%08X, 0x%08X)", oldState, newState);
				}
				super.onStateChange(oldState, newState);
			}


			@Override
			public int stateEvent(int state, int event, int wparam, Object lparam)
			{
				return onMainState(state, event, wparam, lparam);
			}

		};

		mBondFsm =new MiniFsm() {

			@Override
			public int treatEvent(int event, int wparam, Object lparam)
			{
				if (Log.vEnabled())
				{
					Log.v("", "Bond treatEvent(0x%08X, 0x%08X, %d, ..)", getActiveState(), event, wparam);
				}
				int ret =onBondTreat(event, wparam, lparam);
				if (ret == RESULT_NOTTREATED)
				{
					ret =super.treatEvent(event, wparam, lparam);
				}
				return ret;
			}

			@Override
			protected void onStateChange(int oldState, int newState)
			{
				if (Log.vEnabled())
				{
					Log.v("", "Bond onStateChange(0x%08X, 0x%08X)", oldState, newState);
				}
				super.onStateChange(oldState, newState);
			}


			@Override
			public int stateEvent(int state, int event, int wparam, Object lparam)
			{
				return onBondState(state, event, wparam, lparam);
			}

		};
		// Start states: both entries arm a 10 ms tick that replays parked messages, main jobs on
		// one side and bond requests on the other.
		mMainFsm.changeState(ms_disconnected);
		mBondFsm.changeState(bs_idle);

		// Listens for adapter power, bond-state and pairing-request broadcasts and hands each one
		// to onAdapterStateChanged or onDeviceStateChanged, which move the work onto the worker
		// thread.
		mAdapterReceiver =new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED))
				{
					int nowState =intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (nowState)
					{
					// STATE_OFF is only logged; the machines already heard WhatAdapterDisabled at
					// STATE_TURNING_OFF.
					case BluetoothAdapter.STATE_OFF:
						Log.d("BluetoothAdapter.STATE_OFF");
						break;
					case BluetoothAdapter.STATE_ON:
						Log.d("BluetoothAdapter.STATE_ON");
						onAdapterStateChanged(nowState);
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.d("BluetoothAdapter.STATE_TURNING_ON");
						onAdapterStateChanged(nowState);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.d("BluetoothAdapter.STATE_TURNING_OFF");
						onAdapterStateChanged(nowState);
						break;
					}
				}
				else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
				{
					BluetoothDevice device =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int nowBondState =intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
					switch (nowBondState)
					{
					// Any other bond state, including the -1 default, is ignored.
					case BluetoothDevice.BOND_NONE:
						Log.d("BluetoothDevice.BOND_NONE " + device.toString());
						onDeviceStateChanged(device, nowBondState);
						break;
					case BluetoothDevice.BOND_BONDING:
						Log.d("BluetoothDevice.BOND_BONDING " + device.toString());
						onDeviceStateChanged(device, nowBondState);
						break;
					case BluetoothDevice.BOND_BONDED:
						Log.d("BluetoothDevice.BOND_BONDED " + device.toString());
						onDeviceStateChanged(device, nowBondState);
						break;
					}
				}
				else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST))
				{
					BluetoothDevice device =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.d("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
					// A pairing request is passed on as the pseudo bond state
					// BluetoothUtils.BOND_PAIRING_REQUEST, so it shares the same path.
					onDeviceStateChanged(device, BluetoothUtils.BOND_PAIRING_REQUEST);
				}
			}
		};
		IntentFilter intentFilter =new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// Registered on the application context; fini unregisters it.
		mContext.registerReceiver(mAdapterReceiver, intentFilter);
	}


	@Override
	protected void fini()
	{
		// The bond machine is stopped first because its discovery exit unregisters a receiver
		// through mContext, which is cleared only further down. Moving the machines to STATE_NONE
		// lets their exit handlers stop timers and close the socket.
		if (mBondFsm != null)
		{
			mBondFsm.changeState(MiniFsm.STATE_NONE);
			mBondFsm =null;
		}
		if (mMainFsm != null)
		{
			mMainFsm.changeState(MiniFsm.STATE_NONE);
			mMainFsm =null;
		}
		if (mAdapterReceiver != null)
		{
			mContext.unregisterReceiver(mAdapterReceiver);
			mAdapterReceiver =null;
		}
		// Clearing mContext makes isValid false, so every later public call and every getCallback
		// is turned away.
		synchronized (LOCK)
		{
			mPrinterState =PrinterState.Disconnected;
			mContext =null;
			mCallback =null;
		}
		super.fini();
	}


	@Override
	protected boolean handleMessage(Message msg)
	{
		if (Log.vEnabled())
		{
			Log.v("", "handleMessage(0x%08X, %s)", msg.what, msg.toString());
		}
		switch (msg.what)
		{
		// WhatCancel picks up the whole pending mask and resets it. Example:
		// do_cancel(WhatPrintBitmap) sets 0x100; a print queued before then reaches the default
		// branch, matches 0x100 and goes to onCancelMessage; then WhatCancel arrives with arg1
		// 0x100 and clears the mask, so later prints run normally.
		case WhatCancel:
			synchronized (LOCK)
			{
				msg.arg1 |=mAsyncCancels;
				mAsyncCancels =0;
			}
			break;
		case WhatNfcDiscovery:
			if (msg.obj instanceof Intent)
			{
				Intent ndefIntent =(Intent) msg.obj;
				// Only device types 1 to DEVICE_TYPE_PRINTER_MAX count. Discovery is reported 600
				// ms later on the worker, and the intent never reaches a machine.
				final PrinterInfo pInfo =PrinterInfo.valueOf(ndefIntent);
				if (pInfo != null && pInfo.deviceType > 0 && pInfo.deviceType <= Command.DEVICE_TYPE_PRINTER_MAX)
				{
					postRunnableDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							RenviVel_2.this.onPrinterDiscovery(RenviVel_2.getPrinterAddress(pInfo.getPrinterAddress()), pInfo);
						}
					}, 600L);
				}
			}
			return true;
		default:
			synchronized (LOCK)
			{
				// Any message whose bits overlap the mask is diverted. Device events such as
				// WhatDeviceConnected 0x00800000 lie outside WhatAllMask 0x000FFFFF, so do_quit's
				// mask never swallows them.
				if ((mAsyncCancels & msg.what) == 0)
				{
					break;
				}
			}
			onCancelMessage(msg);
			return true;
		}
		// Bond-range messages also enter here; onMainTreat passes them on to the bond machine.
		int result =mMainFsm.treatEvent(msg.what, msg.arg1, msg.obj);
		// RESULT_PENDING means "not now". The message is parked in mPendingMessages until some state
		// replays it with popPendingMessages.
		if (result == MiniFsm.RESULT_PENDING)
		{
			pushPendingMessage(msg);
		}
		else if (result == MiniFsm.RESULT_NOTTREATED)
		{
			// RESULT_NOTTREATED means no state took the message. A socket from a connect thread that no
			// state waits for any more is closed here, so it does not stay open.
			switch (msg.what)
			{
			case WhatDeviceConnected:
				if (msg.obj instanceof BluetoothSocket)
				{
					BluetoothUtils.closeSocket((BluetoothSocket) msg.obj);
				}
				break;
			}
		}
		return true;
	}


	/**
	 * Gives each diverted or dropped request a closing callback: connect and reconnect report
	 * Disconnected, a print reports Failed/Cancelled, set-param and bond report Cancelled, and
	 * discovery reports Cancelled. Refresh and other kinds are dropped without notice. Print and
	 * set-param are reported only while a current printer address is set.
	 */
	protected void onCancelMessage(Message msg)
	{
		if (Log.vEnabled())
		{
			Log.v("", "RenviVel.onCancelMessage(%s)", msg.toString());
		}
		switch (msg.what)
		{
		case WhatConnect:
		case WhatReconnect:
			if (msg.obj instanceof PrinterAddress)
			{
				PrinterAddress printerAddress =(PrinterAddress) msg.obj;
				onStateChange(getPrinterAddress(printerAddress), PrinterState.Disconnected);
			}
			break;
		case WhatPrintBitmap:
			if (mPrinterAddress != null)
			{
				if (msg.obj instanceof PrintMessage)
				{
					PrintMessage printMessage =(PrintMessage) msg.obj;
					onPrintProgress(mPrinterAddress, printMessage.mBitmap, PrintProgress.Failed, PrintFailReason.Cancelled);
				}
			}
			break;
		case WhatSetPrinterParam:
			if (mPrinterAddress != null)
			{
				onSetParamProgress(mPrinterAddress, GeneralProgress.Cancelled);
			}
			break;
		case WhatBondDevice:
			if (msg.obj instanceof BondDeviceMessage)
			{
				BondDeviceMessage request =(BondDeviceMessage)msg.obj;
				onBondProgress(request.mAddress, GeneralProgress.Cancelled);
			}
			break;
		case WhatSppDiscovery:
			onDeviceDiscovery(GeneralProgress.Cancelled, null);
			break;
		}
	}


	protected void onAdapterStateChanged(final int nowState)
	{
		// Broadcasts arrive on the main thread; the machines are only driven on the worker thread.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			postRunnableDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onAdapterStateChanged(nowState);
				}
			}, 0L);
			return;
		}
		// Both machines are null after fini, so broadcasts arriving after teardown are ignored.
		if (mMainFsm == null || mBondFsm == null)
		{
			return;
		}
		boolean handled;
		switch (nowState)
		{
		case BluetoothAdapter.STATE_ON:
			// Both machines see the event; handled is true if either one took it, and it is passed
			// as addiInfo with the progress report.
			handled =mMainFsm.treatEvent(WhatAdapterEnabled) != MiniFsm.RESULT_NOTTREATED;
			handled |=mBondFsm.treatEvent(WhatAdapterEnabled) != MiniFsm.RESULT_NOTTREATED;
			onProgressInfo(ProgressInfo.AdapterEnabled, handled);
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			handled =mMainFsm.treatEvent(WhatAdapterEnabling) != MiniFsm.RESULT_NOTTREATED;
			handled |=mBondFsm.treatEvent(WhatAdapterEnabling) != MiniFsm.RESULT_NOTTREATED;
			onProgressInfo(ProgressInfo.AdapterEnabling, handled);
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			handled =mMainFsm.treatEvent(WhatAdapterDisabled) != MiniFsm.RESULT_NOTTREATED;
			handled |=mBondFsm.treatEvent(WhatAdapterDisabled) != MiniFsm.RESULT_NOTTREATED;
			onProgressInfo(ProgressInfo.AdapterDisabled, handled);
			break;
		}
	}


	protected void onDeviceStateChanged(final BluetoothDevice device, final int nowState)
	{
		// Broadcasts arrive on the main thread; the machines are only driven on the worker thread.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			postRunnableDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onDeviceStateChanged(device, nowState);
				}
			}, 0L);
			return;
		}
		if (mMainFsm == null || mBondFsm == null)
		{
			return;
		}
		boolean handled;
		switch (nowState)
		{
		case BluetoothDevice.BOND_BONDING:
			// Bonding and bonded matter only to the bond machine, and progress is reported only
			// when it took the event.
			if ((handled = (mBondFsm.treatEvent(WhatDeviceBonding, 0, device) != MiniFsm.RESULT_NOTTREATED)))
			{
				onProgressInfo(ProgressInfo.DeviceBonding, getPrinterAddress(device.getName(), device.getAddress()));
			}
			break;
		case BluetoothDevice.BOND_BONDED:
			if ((handled = (mBondFsm.treatEvent(WhatDeviceBonded, 0, device) != MiniFsm.RESULT_NOTTREATED)))
			{
				onProgressInfo(ProgressInfo.DeviceBonded, getPrinterAddress(device.getName(), device.getAddress()));
			}
			break;
		case BluetoothDevice.BOND_NONE:
			// Unbonding goes to both machines and is reported if either one took it.
			handled =mMainFsm.treatEvent(WhatDeviceUnbonded, 0, device) != MiniFsm.RESULT_NOTTREATED;
			handled |=mBondFsm.treatEvent(WhatDeviceUnbonded, 0, device) != MiniFsm.RESULT_NOTTREATED;
			if (handled)
			{
				onProgressInfo(ProgressInfo.DeviceUnbonded, getPrinterAddress(device.getName(), device.getAddress()));
			}
			break;
		case BluetoothUtils.BOND_PAIRING_REQUEST:
			// The machine's result for a pairing request is not used.
			mBondFsm.treatEvent(WhatDevicePairingRequest, 0, device);
			break;
		}
	}


	/**
	 * Runs before the main state's own handler. WhatCancel first cancels parked messages of the
	 * given kinds, each getting its cancel callback. It forwards to the bond machine when bond
	 * bits are set, then returns RESULT_NOTTREATED so the main state sees it too.
	 */
	protected int onMainTreat(int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case WhatCancel:
			cancelPendingMessages(wparam);
			if ((wparam & WhatBondFsmMask) != 0)
			{
				mBondFsm.treatEvent(event, wparam, lparam);
			}
			return MiniFsm.RESULT_NOTTREATED;
		}
		// Only events whose bits all lie within 0x000F0000 go to the bond machine. WhatBondDevice
		// 0x10000 and WhatSppDiscovery 0x20000 qualify, while WhatDeviceBonded 0x500000 does not,
		// since 0x500000 & 0xF0000 is 0.
		if ((event & WhatBondFsmMask) == event)
		{
			return mBondFsm.treatEvent(event, wparam, lparam);
		}
		return MiniFsm.RESULT_NOTTREATED;
	}

	/**
	 * Dispatches on the exact state code; a code with no case here, ms___check among them, treats
	 * nothing itself.
	 */
	protected int onMainState(int state, int event, int wparam, Object lparam)
	{
		switch (state)
		{
		case ms_disconnected:
			{
				return onMainState_disconnected(state, event, wparam, lparam);
			}
		case ms_connecting:
			{
				return onMainState_connecting(state, event, wparam, lparam);
			}
		case ms_connected:
			{
				return onMainState_connected(state, event, wparam, lparam);
			}
		case ms_pending:
			{
				return onMainState_pending(state, event, wparam, lparam);
			}
		case ms___bonding:
			{
				return onMainState___bonding(state, event, wparam, lparam);
			}
		case ms___connecting:
			{
				return onMainState___connecting(state, event, wparam, lparam);
			}
		case ms___initparam:
			{
				return onMainState___initparam(state, event, wparam, lparam);
			}
		case ms___idle:
			{
				return onMainState___idle(state, event, wparam, lparam);
			}
		case ms_____checking:
			{
				return onMainState_____checking(state, event, wparam, lparam);
			}
		case ms_____check_ok:
			{
				return onMainState_____check_ok(state, event, wparam, lparam);
			}
		case ms___print:
			{
				return onMainState___print(state, event, wparam, lparam);
			}
		case ms_____prt_prepare:
			{
				return onMainState_____prt_prepare(state, event, wparam, lparam);
			}
		case ms_____prt_waitbuffer:
			{
				return onMainState_____prt_waitbuffer(state, event, wparam, lparam);
			}
		case ms_____prt_send_data:
			{
				return onMainState_____prt_send_data(state, event, wparam, lparam);
			}
		case ms_____prt_waitfinish:
			{
				return onMainState_____prt_waitfinish(state, event, wparam, lparam);
			}
		case ms___getparam:
			{
				return onMainState___getparam(state, event, wparam, lparam);
			}
		case ms___setparam:
			{
				return onMainState___setparam(state, event, wparam, lparam);
			}
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_disconnected(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case WhatConnect:
		case WhatReconnect:
			if (! (lparam instanceof PrinterAddress))
			{
				return MiniFsm.RESULT_FAILED;
			}
			synchronized (LOCK)
			{
				// The resolved address becomes the current printer and the parameter cache is
				// reset to defaults before bonding starts; the retry flag reaches the bonding
				// state only for a reconnect.
				mPrinterAddress =getPrinterAddress(((PrinterAddress) lparam));
				mPrinterParam =Command.Default_PrinterParam.clone();
			}
			mMainFsm.changeState(ms___bonding, (event == WhatReconnect && wparam != 0)? 1: 0);
			return MiniFsm.RESULT_SUCCESS;
		case WhatPrintBitmap:
			// Jobs fail at once in this state; the callback goes out only if a current address is
			// set.
			if (mPrinterAddress != null)
			{
				if (lparam instanceof PrintMessage)
				{
					PrintMessage printMessage =(PrintMessage) lparam;
					onPrintProgress(mPrinterAddress, printMessage.mBitmap, PrintProgress.Failed, PrintFailReason.Other);
				}
			}
			return MiniFsm.RESULT_FAILED;
		case WhatSetPrinterParam:
			if (mPrinterAddress != null)
			{
				onSetParamProgress(mPrinterAddress, GeneralProgress.Failed);
			}
			return MiniFsm.RESULT_FAILED;
		case MiniFsm.EVENT_ENTRY:
			// The state is reported before mPrinterAddress is cleared, because setPrinterState
			// notifies only while an address is present.
			setPrinterState(PrinterState.Disconnected);
			mPrinterAddress =null;
			mPendingRetryCount =0;
			mMainFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick1();
			break;
		case MiniFsm.EVENT_TICK1:
			// 0xFFFF replays every parked connect and job message but no bond request (0x10000,
			// 0x20000), which bs_idle replays instead.
			popPendingMessages(0xFFFF);
			return MiniFsm.RESULT_TREATED;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_pending(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case WhatCancel:
			// Cancelling connect or reconnect stops the retry loop for good.
			if ((wparam & (WhatConnect | WhatReconnect)) != 0)
			{
				mMainFsm.changeState(ms_disconnected);
				return MiniFsm.RESULT_SUCCESS;
			}
			break;
		case WhatConnect:
		case WhatReconnect:
			if (! (lparam instanceof PrinterAddress))
			{
				return MiniFsm.RESULT_FAILED;
			}
			synchronized (LOCK)
			{
				mPrinterAddress =getPrinterAddress(((PrinterAddress) lparam));
				// CommandT10 defaults are used here, where the disconnected state uses Command
				// defaults.
				mPrinterParam =CommandT10.Default_PrinterParam.clone();
			}
			mMainFsm.changeState(ms___bonding, (event == WhatReconnect && wparam != 0)? 1: 0);
			return MiniFsm.RESULT_SUCCESS;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			mMainFsm.changeState(ms_disconnected);
			return MiniFsm.RESULT_SUCCESS;
		case MiniFsm.EVENT_ENTRY:
			setPrinterState(PrinterState.Disconnected);
			// While a discovery scan runs, retries wait in 1 s steps so the scan is not disturbed.
			if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
			{
				mMainFsm.startTick1(1000L);
				break;
			}
			// When jobs are parked, the reconnect is retried after ConnectedRetryDelay up to
			// ConnectedRetryCount times. Example: counts 0, 1, 2 each wait 1000 ms; at count 3 the
			// parked jobs are cancelled with callbacks and one more attempt is made with the count
			// reset to 0.
			if (hasPendingMessages(WhatMainJobMask))
			{
				if (mPendingRetryCount < ConnectedRetryCount)
				{
					mMainFsm.startTick1(ConnectedRetryDelay);
					mPendingRetryCount +=1;
					break;
				}
				cancelPendingMessages(WhatMainJobMask);
				mMainFsm.startTick1(ConnectedRetryDelay);
				mPendingRetryCount =0;
				break;
			}
			else
			{
				// With no jobs, the back-off reads mPendingRetryDelay in seconds: 2, 5, 11, 23,
				// 47. After the fifth attempt no tick is armed, and the state waits for an outside
				// event.
				if (mPendingRetryCount < mPendingRetryDelay.length)
				{
					mMainFsm.startTick1(mPendingRetryDelay[mPendingRetryCount] * 1000L);
					mPendingRetryCount +=1;
				}
			}
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick1();
			break;
		case MiniFsm.EVENT_TICK1:
			if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
			{
				mMainFsm.startTick1(1000L);
				return MiniFsm.RESULT_TREATED;
			}
			// The retry flag travels in the WhatReconnect message and comes back to this state,
			// which moves on to bonding.
			do_reconnect(true);
			return MiniFsm.RESULT_TREATED;
		default:
			// A job that arrives here starts a reconnect and is parked until the link is back;
			// without a requested address it fails at once.
			if ((event & WhatMainJobMask) == event)
			{
				synchronized (LOCK)
				{
					if (mReqConnectAddress != null && do_reconnect())
					{
						return MiniFsm.RESULT_PENDING;
					}
				}
				PrinterAddress printerAddress =getPrinterAddress();
				if (printerAddress != null)
				{
					switch (event)
					{
					case WhatPrintBitmap:
						if (lparam instanceof PrintMessage)
						{
							PrintMessage printMessage =(PrintMessage) lparam;
							onPrintProgress(printerAddress, printMessage.mBitmap, PrintProgress.Failed, PrintFailReason.Other);
						}
						break;
					case WhatSetPrinterParam:
						onSetParamProgress(printerAddress, GeneralProgress.Failed);
						break;
					}
				}
				return MiniFsm.RESULT_FAILED;
			}
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_connecting(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case WhatCancel:
			// Cancelling connect or reconnect abandons the attempt; any other cancel leaves it
			// running.
			if ((wparam & (WhatConnect | WhatReconnect)) != 0)
			{
				mMainFsm.changeState(ms_disconnected);
			}
			return MiniFsm.RESULT_TREATED;
		case WhatConnect:
			if (lparam instanceof PrinterAddress)
			{
				synchronized (LOCK)
				{
					// A repeated connect to the same address is absorbed. A different one moves to
					// pending and is parked; do_connect has already stored it as
					// mReqConnectAddress, so pending's retry targets the new printer.
					if (mPrinterAddress.equals(((PrinterAddress) lparam)))
					{
						return MiniFsm.RESULT_SUCCESS;
					}
				}
				mMainFsm.changeState(ms_pending);
				return MiniFsm.RESULT_PENDING;
			}
			return MiniFsm.RESULT_FAILED;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			action_closeBluetoothSocket();
			mMainFsm.changeState(ms_disconnected);
			return MiniFsm.RESULT_TREATED;
		case WhatDeviceDisconnected:
			if (isCurrentPrinter(lparam))
			{
				mMainFsm.changeState(ms_pending);
				return MiniFsm.RESULT_TREATED;
			}
			break;
		case MiniFsm.EVENT_ENTRY:
			synchronized (LOCK)
			{
				// The parameter cache is rebuilt only when it belongs to another device, keeping
				// the parameters already read when the same printer reconnects.
				if (! mPrinterAddress.equals(mPrinterParam.deviceAddress))
				{
					mPrinterParam =Command.Default_PrinterParam.clone();
					mPrinterParam.deviceAddress =mPrinterAddress.macAddress;
					mPrinterParam.deviceAddrType =DeviceAddrTypeConverter.type(mPrinterAddress.addressType);
					mPrinterParam.deviceName =mPrinterAddress.shownName;
				}
			}
			// wparam 1 marks a retry started by the pending state, which does not report
			// Connecting again.
			if (wparam != 1)
			{
				setPrinterState(PrinterState.Connecting);
			}
			break;
		default:
			// Jobs wait, parked, until the link is up.
			if ((event & WhatMainJobMask) == event)
			{
				return MiniFsm.RESULT_PENDING;
			}
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_connected(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case WhatConnect:
			// Already connected and idle-level checks are done by ms___idle, so a connect that
			// reaches this level is simply absorbed.
			return MiniFsm.RESULT_TREATED;
		case WhatReconnect:
			// Leaving to disconnected and parking the reconnect makes the disconnected tick replay
			// it, so it starts a fresh connection from scratch.
			mMainFsm.changeState(ms_disconnected);
			return MiniFsm.RESULT_PENDING;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			mMainFsm.changeState(ms_disconnected);
			return MiniFsm.RESULT_TREATED;
		case WhatDeviceDisconnected:
			if (isCurrentPrinter(lparam))
			{
				mMainFsm.changeState(ms_pending);
				return MiniFsm.RESULT_TREATED;
			}
			break;
		case MiniFsm.EVENT_ENTRY:
			setPrinterState(PrinterState.Connected);
			mPendingRetryCount =0;
			break;
		case MiniFsm.EVENT_EXIT:
			// Every way out of the connected states closes the socket, which also posts
			// WhatDeviceDisconnected.
			action_closeBluetoothSocket();
			break;
		default:
			if ((event & WhatMainJobMask) == event)
			{
				return MiniFsm.RESULT_PENDING;
			}
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState___bonding(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_EXIT:
			{
				mMainFsm.stopTick0();
				// Stops the bond machine only if it is still working on this printer, so an
				// abandoned attempt does not keep bonding.
				if (isMainBonding())
				{
					mBondFsm.changeState(bs_idle);
				}
			}
			break;
		case MiniFsm.EVENT_ENTRY:
			// The bond request goes through the queue to the bond machine; the 65 s guard sends
			// this state to pending if no result comes back.
			do_bond(mPrinterAddress.macAddress);
			mMainFsm.startTick0(65000L);
			break;
		case MiniFsm.EVENT_TICK0:
			mMainFsm.changeState(ms_pending);
			return MiniFsm.RESULT_TREATED;
		case WhatDeviceBonded:
			// The bond machine's exit posts WhatDeviceBonded with wparam 1 for Success or Success2
			// and 0 for every other result.
			if (wparam != 0)
			{
				mMainFsm.changeState(ms___connecting);
			}
			else
			{
				mMainFsm.changeState(ms_pending);
			}
			return MiniFsm.RESULT_TREATED;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState___connecting(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			mMainFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_TICK1:
			// The blocking RFCOMM connect runs on its own thread so the worker keeps handling
			// messages; the 10 s guard below moves to pending if no result arrives.
			Thread connectThread;
			connectThread =new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					String macAddress =null;
					BluetoothDevice bluetoothDevice =null;
					BluetoothSocket bluetoothSocket =null;
					synchronized (LOCK)
					{
						if (mPrinterAddress != null)
						{
							macAddress =mPrinterAddress.macAddress;
						}
					}
					if (macAddress != null)
					{
						bluetoothDevice = BluetoothUtils.getRemoteDevice(macAddress);
					}
					if (bluetoothDevice != null)
					{
						// Up to ten attempts, pausing 10 ms before the first and 200 ms before
						// each later one; an interrupt only shortens the pause.
						for (int i = 0; i < 10; i++)
						{
							try
							{
								Thread.sleep(i == 0? 10: 200);
							}
							catch (InterruptedException e) {}
							// Exit of this state clears mConnectThread, so a superseded thread
							// stops before its next attempt.
							synchronized (LOCK)
							{
								if (mConnectThread != Thread.currentThread())
								{
									break;
								}
							}
							try
							{
								bluetoothSocket =bluetoothDevice.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
								bluetoothSocket.connect();
								break;
							}
							catch (IOException e)
							{
								if (bluetoothSocket != null)
								{
									BluetoothUtils.closeSocket(bluetoothSocket);
								}
								bluetoothSocket =null;
							}
						}
					}
					// Only the current thread reports, and a null socket means every attempt
					// failed; a stale thread closes what it got.
					synchronized (LOCK)
					{
						if (mConnectThread == Thread.currentThread())
						{
							sendMessage(WhatDeviceConnected, bluetoothSocket);
						}
						else if (bluetoothSocket != null)
						{
							BluetoothUtils.closeSocket(bluetoothSocket);
						}
					}
				}

			});
			synchronized (LOCK)
			{
				mConnectThread =connectThread;
			}
			connectThread.start();
			mMainFsm.startTick0(10000L);
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			synchronized (LOCK)
			{
				mConnectThread =null;
			}
			break;
		case MiniFsm.EVENT_TICK0:
			mMainFsm.changeState(ms_pending);
			return MiniFsm.RESULT_TREATED;
		case WhatDeviceConnected:
			if (! (lparam instanceof BluetoothSocket))
			{
				mMainFsm.changeState(ms_pending);
				return MiniFsm.RESULT_TREATED;
			}
			BluetoothSocket socket =(BluetoothSocket) lparam;
			InputStream inputStream =null;
			OutputStream outputStream =null;
			try
			{
				inputStream =socket.getInputStream();
				outputStream =socket.getOutputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (inputStream == null || outputStream == null)
			{
				mMainFsm.changeState(ms_pending);
				return MiniFsm.RESULT_TREATED;
			}
			// The buffer size restarts at 0, so printing waits for a fresh report from the
			// printer.
			mBluetoothSocket =socket;
			mInputStream =inputStream;
			mOutputStream =outputStream;
			mBufferSize =0;
			synchronized (LOCK)
			{
				// Reader callbacks pass through isMainInputRead, so events from a reader belonging
				// to a closed socket are ignored.
				mInputReader =new SocketPackageReader(mInputStream)
				{
					@Override
					protected void onReadEnd()
					{
						RenviVel_2.this.onInputReadEnd(this);
					}

					@Override
					protected void onReadPackage(DataPackage dataPackage)
					{
						RenviVel_2.this.onInputReadPackage(this, dataPackage);
					}

					@Override
					protected void onReadCommand(String command)
					{
						RenviVel_2.this.onInputReadCommand(this, command);
					}
				};
				mInputReader.start();
			}
			mMainFsm.changeState(ms___initparam);
			return MiniFsm.RESULT_TREATED;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState___initparam(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			synchronized (LOCK)
			{
				// Replies are collected into a copy, and only the first WhatOnReadDataPackage
				// publishes the fields changed so far.
				mOngoingParam =mPrinterParam.clone();
			}
			mMainFsm.startTick0(3000L);
			mMainFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;
		case MiniFsm.EVENT_TICK1:
			// A failed write or no reply within 3 s closes the socket and gives up without
			// retrying.
			if (! sendRequestPrinterParamPackage())
			{
				action_closeBluetoothSocket();
				mMainFsm.changeState(ms_disconnected);
			}
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_TICK0:
			action_closeBluetoothSocket();
			mMainFsm.changeState(ms_disconnected);
			return MiniFsm.RESULT_TREATED;
		case WhatOnReadDataPackage:
			notifyPrinterParamChangedIfNeeded();
			mMainFsm.changeState(ms___idle);
			return MiniFsm.RESULT_TREATED;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState___idle(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case WhatConnect:
			// A connect for the printer already linked runs a check with flag WhatConnect and
			// re-announces Connected; a different printer drops the link and parks the request for
			// the disconnected state to replay.
			if (lparam instanceof PrinterAddress)
			{
				PrinterAddress printerAddress =getPrinterAddress();
				if (printerAddress != null)
				{
					if (printerAddress.equals(((PrinterAddress) lparam)))
					{
						mMainFsm.changeState(ms_____checking, event);
						return MiniFsm.RESULT_SUCCESS;
					}
					mMainFsm.changeState(ms_disconnected);
					return MiniFsm.RESULT_PENDING;
				}
			}
			return MiniFsm.RESULT_FAILED;
		case MiniFsm.EVENT_ENTRY:
			mMainFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick1();
			break;
		case MiniFsm.EVENT_TICK1:
			// Replays parked jobs as soon as the link is idle.
			popPendingMessages(0xFFFF);
			return MiniFsm.RESULT_TREATED;
		default:
			// A job is parked and the link is probed first; the check replays it once the printer
			// answers.
			if ((event & WhatMainJobMask) == event)
			{
				mMainFsm.changeState(ms_____checking, event);
				return MiniFsm.RESULT_PENDING;
			}
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_____checking(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			// mFlag keeps the event that started the check, so the reply handler knows whether it
			// answers a connect or a job.
			mMainFsm.mFlag =wparam;
			// The buffer-size request serves as the probe; a failed write or no reply within 3 s
			// goes to pending.
			if (! sendRequestBufferSizePackage())
			{
				mMainFsm.changeState(ms_pending);
				break;
			}
			mMainFsm.startTick0(3000L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			break;
		case WhatOnReadDataPackage:
			// A connect check only re-announces the state; setPrinterState stores Connected2 as
			// Connected.
			if (mMainFsm.mFlag == WhatConnect)
			{
				setPrinterState(PrinterState.Connected2);
				mMainFsm.changeState(ms___idle);
				return MiniFsm.RESULT_TREATED;
			}
			// The replayed messages are queued, not delivered now, so by the time they arrive the
			// state is already check_ok.
			if (popPendingMessages(0xFFFF) > 0)
			{
				mMainFsm.changeState(ms_____check_ok);
				return MiniFsm.RESULT_TREATED;
			}
			mMainFsm.changeState(ms___idle);
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_TICK0:
			mMainFsm.changeState(ms_pending);
			return MiniFsm.RESULT_TREATED;
		default:
			if ((event & WhatMainJobMask) == event)
			{
				return MiniFsm.RESULT_PENDING;
			}
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_____check_ok(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			// The first replayed job moves into its own state within 100 ms; any other replayed
			// job falls back to the connected level and is parked again until idle replays it.
			mMainFsm.startTick0(100L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			break;

		case MiniFsm.EVENT_TICK0:
			mMainFsm.changeState(ms___idle);
			return MiniFsm.RESULT_TREATED;
		case WhatPrintBitmap:
			mMainFsm.changeState(ms_____prt_prepare, wparam, lparam);
			return MiniFsm.RESULT_TREATED;
		case WhatSetPrinterParam:
			mMainFsm.changeState(ms___setparam, wparam, lparam);
			return MiniFsm.RESULT_TREATED;
		case WhatRefreshPrinterParam:
			mMainFsm.changeState(ms___getparam, wparam, lparam);
			return MiniFsm.RESULT_TREATED;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState___print(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_EXIT:
			// Exit clears the job, so a later print cannot see a finished bitmap or buffer.
			mPrintBitmap =null;
			mPrintPackage =null;
			mPrintBuffer =null;
			mPrintCopies =0;
			break;
		case WhatCancel:
			if ((wparam & WhatPrintBitmap) != 0)
			{
				onPrintFailed(PrintFailReason.Cancelled);
				return MiniFsm.RESULT_TREATED;
			}
			break;
		// The print is failed here, and untreated returns let the connected level also handle the
		// disconnect.
		case WhatDeviceDisconnected:
			if (isCurrentPrinter(lparam))
			{
				onPrintFailed(PrintFailReason.Other);
			}
			break;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			onPrintFailed(PrintFailReason.Cancelled);
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_____prt_prepare(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			if (! (lparam instanceof PrintMessage))
			{
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			PrintMessage printMessage =(PrintMessage) lparam;
			mPrintBitmap =printMessage.mBitmap;
			Bundle printParam =printMessage.mParam;
			onPrintProgress(mPrinterAddress, mPrintBitmap, PrintProgress.Connected, mPrinterAddress);
			// printerType T10 uses the T10 package format; any other value uses T20.
			if (mPrinterAddress.printerType == PrinterAddress.T10)
			{
				mPrintPackage =new BitmapPackageT10(mPrinterParam);
			}
			else
			{
				mPrintPackage =new BitmapPackageT20(mPrinterParam);
			}
			if (! mPrintPackage.print(mPrintBitmap, printParam))
			{
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			mPrintBuffer =mPrintPackage.getHead();
			if (mPrintBuffer == null)
			{
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			// Fewer than one copy becomes one.
			mPrintCopies =printParam == null? 1: printParam.getInt("PRINT_COPIES", 1);
			if (mPrintCopies < 1)
			{
				mPrintCopies =1;
			}
			// A negative copy number marks a copy whose StartCopy has not been reported; -1 means
			// copy 1.
			mPrintCopy = - 1;
			if (! sendRequestIsPrintablePackage(false))
			{
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			mMainFsm.startTick0(3000L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;
		case MiniFsm.EVENT_TICK0:
			onPrintFailed(PrintFailReason.Timeout);
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_TICK1:
			if (! onPrintFailed(mIsPrintable))
			{
				onPrintFailed(PrintFailReason.Other);
			}
			return MiniFsm.RESULT_TREATED;
		case WhatOnReadDataPackage:
			// These three statuses mean wait: the status is asked again with a fresh 3 s reply
			// timeout, and the 5 s limit on tick1 is armed only once. When it fires, the last
			// status decides the failure reason, for example VolTooLow.
			switch (mIsPrintable)
			{
			case Command.KMIP_ENVNOTREADY:
			case Command.KMIP_VOLTOOLOW:
			case Command.KMIP_TPHTOOHOT:
				if (! sendRequestIsPrintablePackage(false))
				{
					onPrintFailed(PrintFailReason.Other);
					return MiniFsm.RESULT_TREATED;
				}
				mMainFsm.startTick0(3000L);
				if (! mMainFsm.isTickStarted1())
				{
					mMainFsm.startTick1(5000L);
				}
				return MiniFsm.RESULT_TREATED;
			default:
				// A status that onPrintFailed does not treat as a failure lets printing start.
				if (! onPrintFailed(mIsPrintable))
				{
					mMainFsm.changeState(ms_____prt_waitbuffer);
				}
				return MiniFsm.RESULT_TREATED;
			}
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_____prt_waitbuffer(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
		case WhatOnReadDataPackage:
			// mBufferSize is the printer's free space in bytes. Example: 4096 free and a 3000-byte
			// chunk sends at once; 2000 free polls the buffer size again after 10 ms.
			if (mBufferSize >= mPrintBuffer.length())
			{
				mMainFsm.changeState(ms_____prt_send_data);
				break;
			}
			mMainFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_TICK0:
			onPrintFailed(PrintFailReason.Timeout);
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_TICK1:
			if (! sendRequestBufferSizePackage())
			{
				onPrintFailed(PrintFailReason.Other);
				return MiniFsm.RESULT_TREATED;
			}
			mMainFsm.startTick0(3000L);
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_____prt_send_data(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
		case MiniFsm.EVENT_TICK1:
			// No more chunks means this copy is fully sent.
			if (mPrintBuffer == null)
			{
				mMainFsm.changeState(ms_____prt_waitfinish);
				break;
			}
			if (mBufferSize < mPrintBuffer.length())
			{
				mMainFsm.changeState(ms_____prt_waitbuffer);
				break;
			}
			// The sign flips on the first chunk of each copy: -2 becomes 2 and StartCopy 2 is
			// reported.
			if (mPrintCopy < 0)
			{
				mPrintCopy = - mPrintCopy;
				onPrintProgress(mPrinterAddress, mPrintBitmap, PrintProgress.StartCopy, mPrintCopy);
			}
			if (! writePackage(mPrintBuffer))
			{
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			// The known free space shrinks by each write. Example: 4096 − 3000 leaves 1096, so a
			// next chunk of 2000 goes back to waitbuffer.
			mBufferSize -= mPrintBuffer.length();
			mPrintBuffer =mPrintPackage.getNext(mPrintBuffer);
			// A 0 ms tick sends the next chunk through the worker's queue, letting cancels and
			// disconnects get in between chunks.
			mMainFsm.startTick1(0L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick1();
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState_____prt_waitfinish(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			mMainFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			mMainFsm.stopTick2();
			break;
		case MiniFsm.EVENT_TICK0:
			onPrintFailed(PrintFailReason.Timeout);
			return MiniFsm.RESULT_TREATED;
		// At the 10 s limit, a job whose copies are all sent counts as a success; otherwise the
		// last status decides the failure.
		case MiniFsm.EVENT_TICK2:
			if (mPrintCopy >= mPrintCopies)
			{
				onPrintProgress(mPrinterAddress, mPrintBitmap, PrintProgress.Success, mPrintCopy);
				mMainFsm.changeState(ms___idle);
				return MiniFsm.RESULT_TREATED;
			}
			if (! onPrintFailed(mIsPrintable))
			{
				onPrintFailed(PrintFailReason.Other);
			}
			return MiniFsm.RESULT_TREATED;
		case WhatOnReadDataPackage:
			switch (mIsPrintable)
			{
			// The printer is still busy: the status is polled every 200 ms and the 10 s limit is
			// cleared.
			case Command.KMIP_ISPRINTING:
			case Command.KMIP_ISROTATING:
				mMainFsm.stopTick0();
				mMainFsm.startTick1(200L);
				mMainFsm.stopTick2();
				return MiniFsm.RESULT_TREATED;
			// A wait status polls every 200 ms and arms the 10 s limit only once.
			case Command.KMIP_ENVNOTREADY:
			case Command.KMIP_VOLTOOLOW:
			case Command.KMIP_TPHTOOHOT:
				mMainFsm.stopTick0();
				mMainFsm.startTick1(200L);
				if (! mMainFsm.isTickStarted2())
				{
					mMainFsm.startTick2(10000L);
				}
				return MiniFsm.RESULT_TREATED;
			// Any other status either fails the job or marks this copy done. Example with two
			// copies: after copy 1, mPrintCopy becomes -2, the head buffer is rebuilt and
			// waitbuffer resumes; after copy 2, 2 >= 2 returns to idle.
			default:
				if (! onPrintFailed(mIsPrintable))
				{
					onPrintProgress(mPrinterAddress, mPrintBitmap, PrintProgress.Success, mPrintCopy);
					if (mPrintCopy >= mPrintCopies)
					{
						mMainFsm.changeState(ms___idle);
					}
					else
					{
						mPrintBuffer =mPrintPackage.getHead();
						if (mPrintBuffer == null)
						{
							onPrintFailed(PrintFailReason.Other);
						}
						else
						{
							mPrintCopy = -(mPrintCopy + 1);
							mMainFsm.changeState(ms_____prt_waitbuffer);
						}
					}
				}
				return MiniFsm.RESULT_TREATED;
			}
		case MiniFsm.EVENT_TICK1:
			if (! sendRequestIsPrintablePackage(false))
			{
				onPrintFailed(PrintFailReason.Other);
				return MiniFsm.RESULT_TREATED;
			}
			mMainFsm.startTick0(3000L);
			return MiniFsm.RESULT_TREATED;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}

	protected int onMainState___getparam(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		// A refresh snapshots the parameters, sends the request and returns to idle on the reply,
		// a 3 s timeout or a cancel.
		case MiniFsm.EVENT_ENTRY:
			synchronized (LOCK)
			{
				mOngoingParam =mPrinterParam.clone();
			}
			if (! sendRequestPrinterParamPackage())
			{
				mMainFsm.changeState(ms___idle);
				break;
			}
			mMainFsm.startTick0(3000L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			break;
		case MiniFsm.EVENT_TICK0:
			mMainFsm.changeState(ms___idle);
			return MiniFsm.RESULT_TREATED;
		case WhatOnReadDataPackage:
			notifyPrinterParamChangedIfNeeded();
			mMainFsm.changeState(ms___idle);
			return MiniFsm.RESULT_TREATED;
		case WhatCancel:
			if ((wparam & WhatRefreshPrinterParam) != 0)
			{
				mMainFsm.changeState(ms___idle);
				return MiniFsm.RESULT_TREATED;
			}
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onMainState___setparam(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			if (! (lparam instanceof Bundle))
			{
				mMainFsm.changeState(ms___idle);
				break;
			}
			// After a successful write, Start is reported; the printer's reply reports Success and
			// moves to ms___getparam, which reads the parameters back.
			if (! sendSetPrinterParamPackage(((Bundle) lparam)))
			{
				onSetParamProgress(mPrinterAddress, GeneralProgress.Failed);
				mMainFsm.changeState(ms___idle);
				break;
			}
			onSetParamProgress(mPrinterAddress, GeneralProgress.Start);
			mMainFsm.startTick0(3000L);
			break;
		case MiniFsm.EVENT_EXIT:
			mMainFsm.stopTick0();
			break;
		case WhatOnReadDataPackage:
			onSetParamProgress(mPrinterAddress, GeneralProgress.Success);
			mMainFsm.changeState(ms___getparam);
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_TICK0:
			onSetParamProgress(mPrinterAddress, GeneralProgress.Timeout);
			mMainFsm.changeState(ms___idle);
			return MiniFsm.RESULT_TREATED;
		case WhatDeviceDisconnected:
			if (isCurrentPrinter(lparam))
			{
				onSetParamProgress(mPrinterAddress, GeneralProgress.Failed);
			}
			break;
		case WhatCancel:
			if ((wparam & WhatSetPrinterParam) != 0)
			{
				onSetParamProgress(mPrinterAddress, GeneralProgress.Cancelled);
				return MiniFsm.RESULT_TREATED;
			}
			break;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			// Disconnect reports Cancelled, and the untreated return lets the connected level
			// leave.
			onSetParamProgress(mPrinterAddress, GeneralProgress.Cancelled);
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	/**
	 * Reports only when a bitmap is in progress, and always returns to idle.
	 */
	protected void onPrintFailed(PrintFailReason reason)
	{
		if (mPrintBitmap != null)
		{
			onPrintProgress(mPrinterAddress, mPrintBitmap, PrintProgress.Failed, reason);
		}
		mMainFsm.changeState(ms___idle);
	}


	/**
	 * A status at or below KMIP_ENVNOTREADY is not a failure and returns false; a higher one is
	 * mapped to a reason, any unlisted value becomes Other, and the job is failed with true
	 * returned.
	 */
	protected boolean onPrintFailed(byte isPrintable)
	{
		if (isPrintable > Command.KMIP_ENVNOTREADY)
		{
			PrintFailReason reason;
			switch (isPrintable)
			{
			case Command.KMIP_VOLTOOLOW:
				reason =PrintFailReason.VolTooLow;
				break;
			case Command.KMIP_VOLTOOHIGH:
				reason =PrintFailReason.VolTooHigh;
				break;
			case Command.KMIP_TPHNOTFOUND:
				reason =PrintFailReason.TphNotFound;
				break;
			case Command.KMIP_TPHTOOHOT:
				reason =PrintFailReason.TphTooHot;
				break;
			case Command.KMIP_COVEROPENED:
				reason =PrintFailReason.CoverOpened;
				break;
			case Command.KMIP_NOPAPER:
				reason =PrintFailReason.NoPaper;
				break;
			case Command.KMIP_TPHOPENED:
				reason =PrintFailReason.TphOpened;
				break;
			default:
				reason =PrintFailReason.Other;
				break;
			}
			if (reason != null)
			{
				onPrintFailed(reason);
				return true;
			}
		}
		return false;
	}


	protected void action_closeBluetoothSocket()
	{
		synchronized (LOCK)
		{
			// Does nothing when no socket is open. Clearing mInputReader makes isMainInputRead
			// reject later events from the old reader, and the WhatDeviceDisconnected posted here
			// carries the printer's address.
			if (mBluetoothSocket != null)
			{
				String macAddress =mBluetoothSocket.getRemoteDevice().getAddress();
				PrinterAddress printerAddress =getPrinterAddress(macAddress);
				BluetoothUtils.closeSocket(mBluetoothSocket);
				mBluetoothSocket =null;
				mInputStream =null;
				mOutputStream =null;
				mInputReader =null;
				sendMessage(WhatDeviceDisconnected, printerAddress);
			}
		}
	}


	protected boolean isCurrentPrinter(Object address)
	{
		// Anything but a PrinterAddress counts as another printer.
		return address instanceof PrinterAddress?
			((PrinterAddress) address).equals(getPrinterAddress()):
			false;
	}


	protected PrinterAddress getPrinterAddress()
	{
		synchronized (LOCK)
		{
			return mPrinterAddress;
		}
	}


	protected PrinterAddress getPrinterAddress(String macAddress)
	{
		return getPrinterAddress(null, macAddress);
	}


	protected PrinterAddress getPrinterAddress(String shownName, String macAddress)
	{
		return getPrinterAddress(shownName, macAddress, AddressType.SPP);
	}


	/**
	 * The current or requested address object is reused when its MAC matches, so its fields travel
	 * with it; otherwise a new SPP address is built and its name filled in.
	 */
	protected PrinterAddress getPrinterAddress(String shownName, String macAddress, AddressType type)
	{
		synchronized (LOCK)
		{
			if (mPrinterAddress != null && mPrinterAddress.equals(macAddress))
			{
				return mPrinterAddress;
			}
			if (mReqConnectAddress != null && mReqConnectAddress.equals(macAddress))
			{
				return mReqConnectAddress;
			}
		}
		return getPrinterAddress(new PrinterAddress(shownName, macAddress, type));
	}


	/**
	 * A missing shownName is looked up from the device by MAC; null passes through unchanged.
	 */
	protected static PrinterAddress getPrinterAddress(PrinterAddress printerAddress)
	{
		if (printerAddress != null && printerAddress.shownName == null)
		{
			return new PrinterAddress(BluetoothUtils.getDeviceName(printerAddress.macAddress), printerAddress.macAddress, printerAddress.addressType);
		}
		return printerAddress;
	}


	protected boolean notifyPrinterParamChangedIfNeeded()
	{
		PrinterParam oldParam;
		PrinterParam newParam;
		synchronized (LOCK)
		{
			if (mPrinterAddress == null)
			{
				return false;
			}
			if (mOngoingParam == null)
			{
				return false;
			}
			// On a change, the collected parameters become current and a fresh clone takes over
			// collecting, so later replies cannot alter the object handed to the listener. The
			// callback runs outside LOCK.
			if (mPrinterParam.equals(mOngoingParam))
			{
				return false;
			}
			oldParam =mPrinterParam;
			newParam =mOngoingParam;
			mPrinterParam =newParam;
			mOngoingParam =newParam.clone();
		}
		onPrinterParamChanged(mPrinterAddress, oldParam, newParam);
		return true;
	}


	protected void onInputReadPackage(DataPackage dataPackage)
	{
		// Each reply sets one field. Only CMD_BUFFER_SIZE posts WhatOnReadDataPackage, so the
		// machine advances only when a buffer-size reply arrives.
		switch (dataPackage.mCMD)
		{
		case CommandT10.CMD_IS_PRINTABLE:
			mIsPrintable =dataPackage.popByte();
			break;
		case CommandT10.CMD_BUFFER_SIZE:
			// The reported value counts 512-byte units: 8 gives 4096 bytes.
			mBufferSize =dataPackage.popEBV() * 512;
			if (Log.eEnabled() && ((dataPackage.getDataLen() >= 2 && dataPackage.mData[1] != 0) || (dataPackage.getDataLen() >= 3 && dataPackage.mData[2] != 0)))
			{
				Log.e("CMD_BUFFER_SIZE with ERROR: " + Arrays.toString(dataPackage.mData));
			}
			sendMessage(WhatOnReadDataPackage);
			break;
		case CommandT10.CMD_DEVICE_VERSION:
			{
				// The byte's hex text is split after its first character, so text "12" becomes
				// "1.2".
				byte nVersion = dataPackage.popByte();
				String deviceVersion = KMInteger.toHexString(nVersion, true);
				mOngoingParam.deviceVersion = deviceVersion.substring(0, 1) + "." + deviceVersion.substring(1);
			}
			break;
		case CommandT10.CMD_SOFTWARE_VERSION:
			mOngoingParam.softwareVersion = dataPackage.popString();
			break;
		case CommandT10.CMD_DEVICE_NAME:
			mOngoingParam.deviceName = dataPackage.popString();
			break;
		case CommandT10.CMD_DEVICE_TYPE:
			mOngoingParam.deviceType = KMInteger.toInteger(dataPackage.popByte((byte) mOngoingParam.deviceType));
			break;
		case CommandT10.CMD_LANGUAGE:
			mOngoingParam.language = KMInteger.toInteger(dataPackage.popByte((byte) mOngoingParam.language));
			break;
		case CommandT10.CMD_DEVICE_BTINFO:
			// The first byte is the address type; the rest are joined as hex with colons. An
			// all-zero address leaves the old one in place.
			if (dataPackage.mData.length > 1)
			{
				mOngoingParam.deviceAddrType = KMInteger.toInteger(dataPackage.mData[0]);
				boolean validDeviceAddress = false;
				for (int i = 1; i < dataPackage.mData.length; i++)
				{
					if (dataPackage.mData[i] != 0)
					{
						validDeviceAddress = true;
						break;
					}
				}
				if (validDeviceAddress)
				{
					String deviceAddress = KMInteger.toHexString(dataPackage.mData[1], true);
					for (int i = 2; i < dataPackage.mData.length; i++)
					{
						deviceAddress = deviceAddress + ":" + KMInteger.toHexString(dataPackage.mData[i], true);
					}
					mOngoingParam.deviceAddress = deviceAddress;
				}
			}
			break;
		case CommandT10.CMD_CAP_LANGUAGE:
			mOngoingParam.setSupportedLanguages(dataPackage.popIntArray());
			break;
		case CommandT10.CMD_MOTORMODE:
			mOngoingParam.motorMode = KMInteger.toInteger(dataPackage.popByte((byte) mOngoingParam.motorMode));
			break;
		case CommandT10.CMD_CAP_MOTORMODE:
			mOngoingParam.setSupportedMotorModes(dataPackage.popIntArray());
			break;
		case CommandT10.CMD_AUTOPOWEROFF:
			mOngoingParam.autoPowerOffMins =dataPackage.popEBV((short)mOngoingParam.autoPowerOffMins);
			break;
		case CommandT10.CMD_DENSITY:
			mOngoingParam.printDensity =KMInteger.toInteger(dataPackage.popByte((byte) mOngoingParam.printDensity));
			break;
		case CommandT10.CMD_QUALITY:
			mOngoingParam.printQuality =KMInteger.toInteger(dataPackage.popByte((byte) mOngoingParam.printQuality));
			break;
		case CommandT10.CMD_SPEED:
			mOngoingParam.printSpeed =KMInteger.toInteger(dataPackage.popByte((byte) mOngoingParam.printSpeed));
			break;
		case CommandT10.CMD_GAPTYPE:
			mOngoingParam.gapType =KMInteger.toInteger(dataPackage.popByte((byte) mOngoingParam.gapType));
			break;
		case CommandT10.CMD_GAPLEN:
			mOngoingParam.gapLength =dataPackage.popEBV((short)mOngoingParam.gapLength);
			break;
		case CommandT10.CMD_CAP_GAPTYPE:
			mOngoingParam.setSupportedGapTypes(dataPackage.popIntArray());
			break;
		case CommandT10.CMD_PRINTER_DPI:
			mOngoingParam.printerDPI =dataPackage.popShort((short)mOngoingParam.printerDPI);
			break;
		case CommandT10.CMD_PRINTER_WIDTH:
			mOngoingParam.printerWidth =dataPackage.popShort((short)mOngoingParam.printerWidth);
			break;
		}
	}


	protected void onInputReadCommand(String command)
	{

	}


	protected void onInputReadEnd(SocketPackageReader reader)
	{
		// Only the current reader may close the socket; the end of an old one is ignored.
		if (isMainInputRead(reader))
		{
			action_closeBluetoothSocket();
		}
	}


	protected void onInputReadPackage(SocketPackageReader reader, DataPackage dataPackage)
	{
		if (isMainInputRead(reader))
		{
			onInputReadPackage(dataPackage);
		}
	}


	protected void onInputReadCommand(SocketPackageReader reader, String command)
	{
		if (isMainInputRead(reader))
		{
			onInputReadCommand(command);
		}
	}


	/**
	 * Writes the whole buffer and flushes; an IOException returns false, which every caller treats
	 * as a failed step.
	 */
	protected boolean writePackage(PackageBuffer buffer)
	{
		try
		{
			if (Log.vEnabled())
			Log.v("writePackage start writeSize:" + buffer.length());
			mOutputStream.write(buffer.mBuffer, 0, buffer.length());
			mOutputStream.flush();
			if (Log.vEnabled())
			Log.v("writePackage end");
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}


	protected boolean sendRequestPrinterParamPackage()
	{
		PackageBuffer buffer =new PackageBuffer();
		// printerType T10 uses CommandT10; other values use CommandT20.
		switch (mPrinterAddress.printerType)
		{
		case PrinterAddress.T10:
			if (! CommandT10.sendRequestPrinterParamPackage(buffer))
			{
				return false;
			}
			break;
		default:
			if (! CommandT20.sendRequestPrinterParamPackage(buffer))
			{
				return false;
			}
			break;
		}
		return writePackage(buffer);
	}


	/**
	 * The Bundle is encoded by the command class matching printerType, T10 or otherwise T20, then
	 * written.
	 */
	protected boolean sendSetPrinterParamPackage(Bundle printerparam)
	{
		PackageBuffer buffer =new PackageBuffer();
		switch (mPrinterAddress.printerType)
		{
		case PrinterAddress.T10:
			if (! CommandT10.sendSetPrinterParamPackage(printerparam, buffer))
			{
				return false;
			}
			break;
		default:
			if (! CommandT20.sendSetPrinterParamPackage(printerparam, buffer))
			{
				return false;
			}
			break;
		}
		return writePackage(buffer);
	}


	/**
	 * Its reply posts WhatOnReadDataPackage, which drives the checking and buffer-wait states.
	 */
	protected boolean sendRequestBufferSizePackage()
	{
		PackageBuffer buffer =new PackageBuffer();
		switch (mPrinterAddress.printerType)
		{
		case PrinterAddress.T10:
			if (! buffer.push(CommandT10.CMD_BUFFER_SIZE))
			{
				return false;
			}
			break;
		default:
			if (! buffer.push(CommandT20.CMD_T20, CommandT20.CMD_ASK_STATUS, CommandT20.ARG_BUFFER_SIZE, (byte)0x01))
			{
				return false;
			}
			break;
		}
		return writePackage(buffer);
	}


	/**
	 * checkData picks the byte sent with the T10 status request.
	 */
	protected boolean sendRequestIsPrintablePackage(boolean checkData)
	{
		// Set to 20 first, so without a status reply the states see 20 and poll again. A
		// buffer-size request follows the status request, because only the buffer-size reply posts
		// WhatOnReadDataPackage. checkData is sent only to printerType T10.
		mIsPrintable =Command.KMIP_ENVNOTREADY;
		PackageBuffer buffer =new PackageBuffer();
		switch (mPrinterAddress.printerType)
		{
		case PrinterAddress.T10:
			if (! buffer.push(CommandT10.CMD_IS_PRINTABLE, (byte)(checkData? 1: 0)))
			{
				return false;
			}
			if (! buffer.push(CommandT10.CMD_BUFFER_SIZE))
			{
				return false;
			}
			break;
		default:
			if (! buffer.push(CommandT20.CMD_T20, CommandT20.CMD_ASK_STATUS, CommandT20.ARG_STATUS, (byte)0x01))
			{
				return false;
			}
			if (! buffer.push(CommandT20.CMD_T20, CommandT20.CMD_ASK_STATUS, CommandT20.ARG_BUFFER_SIZE, (byte)0x01))
			{
				return false;
			}
			break;
		}
		return writePackage(buffer);
	}


	/**
	 * Compares by identity under LOCK, since the reader reference is replaced or cleared from the
	 * worker.
	 */
	protected boolean isMainInputRead(SocketPackageReader reader)
	{
		synchronized (LOCK)
		{
			return reader == mInputReader;
		}
	}


	/**
	 * Nothing is pre-handled; every event goes to the bond state handlers.
	 */
	protected int onBondTreat(int event, int wparam, Object lparam)
	{
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onBondState(int state, int event, int wparam, Object lparam)
	{
		switch (state)
		{
		case bs_idle:
			{
				return onBondState_idle(state, event, wparam, lparam);
			}
		case bs_enableAdapter:
			{
				return onBondState_enableAdapter(state, event, wparam, lparam);
			}
		case bs_bonding:
			{
				return onBondState_bonding(state, event, wparam, lparam);
			}
		case bs_sppDiscovery:
			{
				return onBondState_sppDiscovery(state, event, wparam, lparam);
			}
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onBondState_idle(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		// Entry forgets the previous bond target and replays parked bond requests after 10 ms.
		case MiniFsm.EVENT_ENTRY:
			mBondingMessage =null;
			mBondFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_EXIT:
			mBondFsm.stopTick1();
			break;
		case MiniFsm.EVENT_TICK1:
			popPendingMessages(WhatBondFsmMask);
			return MiniFsm.RESULT_TREATED;
		case WhatSppDiscovery:
			// Both requests first pass through enableAdapter, which gets the real target state as
			// its argument.
			mBondFsm.changeState(bs_enableAdapter, bs_sppDiscovery);
			return MiniFsm.RESULT_TREATED;
		case WhatBondDevice:
			if (! (lparam instanceof BondDeviceMessage))
			{
				return MiniFsm.RESULT_FAILED;
			}
			mBondingMessage =(BondDeviceMessage) lparam;
			mBondFsm.changeState(bs_enableAdapter, bs_bonding);
			return MiniFsm.RESULT_TREATED;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onBondState_enableAdapter(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			// mFlag holds the target state to enter once the adapter is on.
			mBondFsm.mFlag =wparam;
			mBondFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_EXIT:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();
			// A result given when leaving is also passed to the target state's exit, so the
			// requester gets its final progress though that state was never entered. Example: with
			// no adapter, a bond request reports Failed and the main machine hears
			// WhatDeviceBonded with wparam 0.
			if (lparam instanceof GeneralProgress)
			{
				onBondState(mBondFsm.mFlag, MiniFsm.EVENT_EXIT, wparam, lparam);
			}
			break;
		case MiniFsm.EVENT_TICK1:
			{
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null)
				{
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return MiniFsm.RESULT_TREATED;
				}
				// Any running scan is stopped before bonding or a new discovery starts.
				BluetoothUtils.cancelDiscovery();
				if (adapter.isEnabled())
				{
					mBondFsm.changeState(mBondFsm.mFlag);
					return MiniFsm.RESULT_TREATED;
				}
				// enable may return at once; WhatAdapterEnabled then moves on, or 15 s later the
				// request times out.
				if (! adapter.enable())
				{
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return MiniFsm.RESULT_TREATED;
				}
				mBondFsm.startTick0(15000L);
				return MiniFsm.RESULT_TREATED;
			}
		case MiniFsm.EVENT_TICK0:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return MiniFsm.RESULT_TREATED;
		case WhatAdapterEnabled:
			mBondFsm.changeState(mBondFsm.mFlag);
			return MiniFsm.RESULT_TREATED;
		// Cancels and bond requests are judged by the target state's handler, as if it were
		// already active.
		case WhatCancel:
			return onBondState(mBondFsm.mFlag, event, wparam, lparam);
		default:
			if ((event & WhatBondFsmMask) == event)
			{
				return onBondState(mBondFsm.mFlag, event, wparam, lparam);
			}
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onBondState_bonding(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			mBondFsm.startTick1(10L);
			break;
		case MiniFsm.EVENT_EXIT:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();
			if (lparam instanceof GeneralProgress)
			{
				GeneralProgress progress =(GeneralProgress)lparam;
				onBondProgress(mBondingMessage.mAddress, progress);
				// The main machine learns the outcome; wparam 1 lets ms___bonding go on to
				// connect.
				mMainFsm.postEvent(WhatDeviceBonded, wparam, lparam);
			}
			break;
		case MiniFsm.EVENT_TICK1:
			{
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null)
				{
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return MiniFsm.RESULT_TREATED;
				}
				BluetoothDevice device = BluetoothUtils.getRemoteDevice(adapter, mBondingMessage.mAddress.macAddress);
				if (device == null)
				{
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return MiniFsm.RESULT_TREATED;
				}
				// Already bonded finishes at once with Success2; a bond in progress just waits.
				// Otherwise a bond is started and Start reported, and either way the whole attempt
				// is limited to 60 s.
				switch (device.getBondState())
				{
				case BluetoothDevice.BOND_BONDING:
					break;
				case BluetoothDevice.BOND_BONDED:
					mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success2);
					return MiniFsm.RESULT_TREATED;
				default:
					if (! BluetoothUtils.createBond(device))
					{
						mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
						return MiniFsm.RESULT_TREATED;
					}
					onBondProgress(mBondingMessage.mAddress, GeneralProgress.Start);
					break;
				}
			}
			mBondFsm.startTick0(60000L);
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_TICK0:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return MiniFsm.RESULT_TREATED;
		case WhatDeviceBonding:
			if (lparam instanceof BluetoothDevice)
			{
				BluetoothDevice device =(BluetoothDevice)lparam;
				if (mBondingMessage.mAddress.equals(device.getAddress()))
				{
					return MiniFsm.RESULT_TREATED;
				}
			}
			break;
		case WhatDeviceBonded:
			if (lparam instanceof BluetoothDevice)
			{
				final BluetoothDevice device =(BluetoothDevice)lparam;
				if (mBondingMessage.mAddress.equals(device.getAddress()))
				{
					// Success is reported after 100 ms, from the worker's queue.
					postRunnableDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success);
						}

					}, 100L);
					return MiniFsm.RESULT_TREATED;
				}
			}
			break;
		case WhatDeviceUnbonded:
			if (lparam instanceof BluetoothDevice)
			{
				BluetoothDevice device =(BluetoothDevice)lparam;
				if (mBondingMessage.mAddress.equals(device.getAddress()))
				{
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return MiniFsm.RESULT_TREATED;
				}
			}
			break;
		case WhatDevicePairingRequest:
			if (lparam instanceof BluetoothDevice)
			{
				final BluetoothDevice device =(BluetoothDevice)lparam;
				if (mBondingMessage.mAddress.equals(device.getAddress()))
				{
					postRunnableDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							// Answers the pairing request with the stored PIN, "0000" unless
							// do_bond got one.
							BluetoothUtils.setPin(device, mBondingMessage.mPassword);
						}

					}, 100L);
					return MiniFsm.RESULT_TREATED;
				}
			}
			break;
		// A request for the same device is absorbed. Another device cancels the current bond and
		// is parked, and idle's tick replays it.
		case WhatBondDevice:
			if (lparam instanceof BondDeviceMessage)
			{
				if (((BondDeviceMessage) lparam).mAddress.equals(mBondingMessage.mAddress))
				{
					return MiniFsm.RESULT_TREATED;
				}
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return MiniFsm.RESULT_PENDING;
			}
			return MiniFsm.RESULT_FAILED;
		case WhatAdapterDisabled:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return MiniFsm.RESULT_TREATED;
		// The adapter coming up does not disturb a bond in progress.
		case WhatAdapterEnabling:
			return MiniFsm.RESULT_TREATED;
		case WhatCancel:
			if ((wparam & WhatBondDevice) != 0)
			{
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return MiniFsm.RESULT_TREATED;
			}
			break;
		default:
			if ((event & WhatBondFsmMask) == event)
			{
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return MiniFsm.RESULT_PENDING;
			}
			break;
		}
		return MiniFsm.RESULT_NOTTREATED;
	}


	protected int onBondState_sppDiscovery(int state, int event, int wparam, Object lparam)
	{
		switch (event)
		{
		case MiniFsm.EVENT_ENTRY:
			mBondFsm.startTick1(10L);
			return MiniFsm.RESULT_NOTTREATED;
		case MiniFsm.EVENT_EXIT:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();
			if (mDiscoveryReceiver != null)
			{
				mContext.unregisterReceiver(mDiscoveryReceiver);
				mDiscoveryReceiver =null;
			}
			BluetoothUtils.cancelDiscovery();
			if (lparam instanceof GeneralProgress)
			{
				GeneralProgress progress =(GeneralProgress)lparam;
				onDeviceDiscovery(progress, null);
			}
			return MiniFsm.RESULT_NOTTREATED;
		case MiniFsm.EVENT_TICK1:
			// The receiver is registered only while discovery runs; the exit below unregisters it
			// and stops the scan.
			mDiscoveryReceiver =new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_FOUND))
					{
						BluetoothDevice device =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// Every printer found is reported as Info, and the end of the scan
						// finishes with Success.
						if (device != null && BluetoothUtils.isPrinterDevice(device))
						{
							onDeviceDiscovery(GeneralProgress.Info, getPrinterAddress(device.getName(), device.getAddress()));
						}
					}
					else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
					{
						mBondFsm.changeState(bs_idle, 0, GeneralProgress.Success);
					}
				}
			};
			IntentFilter intentFilter =new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mContext.registerReceiver(mDiscoveryReceiver, intentFilter);
			// If the scan starts, a 30 s limit ends it with Timeout; otherwise the request fails
			// at once.
			if (BluetoothAdapter.getDefaultAdapter().startDiscovery())
			{
				onDeviceDiscovery(GeneralProgress.Start, null);
				mBondFsm.startTick0(30000L);
			}
			else
			{
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
			}
			return MiniFsm.RESULT_TREATED;
		case MiniFsm.EVENT_TICK0:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return MiniFsm.RESULT_TREATED;
		case WhatSppDiscovery:
			return MiniFsm.RESULT_TREATED;
		// A cancel without the discovery bit is left to others; with it, the code falls through
		// and ends the scan as Cancelled.
		case WhatCancel:
			if ((wparam & WhatSppDiscovery) == 0)
			{
				return MiniFsm.RESULT_NOTTREATED;
			}
		case WhatAdapterDisabled:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return MiniFsm.RESULT_TREATED;
		// A bond request stops the scan and is parked for idle to replay.
		default:
			if ((event & WhatBondFsmMask) == event)
			{
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return MiniFsm.RESULT_PENDING;
			}
			return MiniFsm.RESULT_NOTTREATED;
		}
	}


	/**
	 * True only while the bond machine is working on the printer the main machine is connecting
	 * to.
	 */
	protected boolean isMainBonding()
	{
		synchronized (LOCK)
		{
			return mPrinterAddress != null && mBondingMessage != null?
				   mPrinterAddress.equals(mBondingMessage.mAddress):
				   false;
		}
	}


	@Override
	public boolean isValid()
	{
		synchronized (LOCK)
		{
			// Both the context and the handler must be set; fini clears mContext, which
			// invalidates the instance.
			return mContext != null && mThisHandler != null;
		}
	}


	protected void cancelAsyncActions(int actions)
	{
		synchronized (LOCK)
		{
			mAsyncCancels |=actions;
		}
	}


	protected void cancelAsyncActions(int cancelActions, int uncancelActions)
	{
		synchronized (LOCK)
		{
			mAsyncCancels |=cancelActions;
			// The uncancel bits are cleared last, so a bit named in both ends up cleared, as
			// do_quit does with WhatDisconnect.
			mAsyncCancels &= ~uncancelActions;
		}
	}


	protected boolean isAsyncActionCancelled(int action)
	{
		synchronized (LOCK)
		{
			return (mAsyncCancels & action) != 0;
		}
	}


	/**
	 * Throws CancelActionException when any bit of action is set in the cancel mask.
	 */
	protected void isAsyncActionCancelledWithException(int action) throws CancelActionException
	{
		if (isAsyncActionCancelled(action))
		{
			throw new CancelActionException();
		}
	}


	protected void pushPendingMessage(Message msg)
	{
		pushPendingMessage(msg, false);
	}


	protected void pushPendingMessage(Message msg, boolean atHead)
	{
		// If KMMessage.obtain returns null, nothing is parked.
		msg = KMMessage.obtain(msg);
		if (msg != null)
		{
			if (mPendingMessages == null)
			{
				mPendingMessages =new ArrayList<Message>();
			}
			// atHead rebuilds the list with the new message first.
			if (atHead && mPendingMessages.size() > 0)
			{
				ArrayList<Message> messages =mPendingMessages;
				mPendingMessages =new ArrayList<Message>();
				mPendingMessages.add(msg);
				mPendingMessages.addAll(messages);
			}
			else
			{
				mPendingMessages.add(msg);
			}
		}
	}


	protected int popPendingMessages(int actions)
	{
		int retCount =0;
		if (mPendingMessages != null)
		{
			// Walking backwards while pushing each match to the front keeps the original order.
			// Example: parked [A, B]; B goes to the front, then A ahead of it, giving [A, B, ...].
			// Returns how many were replayed; the list is reset to null when emptied.
			for (int i = mPendingMessages.size() - 1; i >= 0; i--)
			{
				Message msg =mPendingMessages.get(i);
				if ((msg.what & actions) != 0)
				{
					mPendingMessages.remove(i);
					sendMessageAtFrontOfQueue(msg);
					retCount +=1;
				}
			}
			if (mPendingMessages.size() <= 0)
			{
				mPendingMessages =null;
			}
		}
		return retCount;
	}


	/**
	 * True if any parked message has a bit in actions.
	 */
	protected boolean hasPendingMessages(int actions)
	{
		if (mPendingMessages != null)
		{
			for (int i = mPendingMessages.size() - 1; i >= 0; i--)
			{
				Message msg =mPendingMessages.get(i);
				if ((msg.what & actions) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Each removed message gets its cancel callback through onCancelMessage.
	 */
	protected void cancelPendingMessages(int actions)
	{
		if (mPendingMessages != null)
		{
			for (int i = mPendingMessages.size() - 1; i >= 0; i--)
			{
				Message msg =mPendingMessages.get(i);
				if ((msg.what & actions) != 0)
				{
					mPendingMessages.remove(i);
					onCancelMessage(msg);
				}
			}
			if (mPendingMessages.size() <= 0)
			{
				mPendingMessages =null;
			}
		}
	}


	@Override
	public PrinterInfo getPrinterInfo()
	{
		// Built from the current parameter cache; before any connection these are the defaults.
		PrinterParam param =getPrinterParam();
		return new PrinterInfo(
				param.deviceType,
				param.deviceName,
				param.deviceAddress,
				param.deviceAddrType,
				param.printerDPI,
				param.printerWidth);
	}


	@Override
	public PrinterParam getPrinterParam()
	{
		synchronized (LOCK)
		{
			return mPrinterParam;
		}
	}


	/**
	 * Each child code keeps its parent's bits: ms_____prt_prepare = 0x20110100 holds ms___print
	 * 0x20110000 and ms_connected 0x20000000, and the parent handlers hold the cancel, disconnect
	 * and exit steps shared by their children.
	 */
	protected static final int ms_disconnected =                0x01000000;


	protected static final int ms_connecting =                  0x10000000;

	protected static final int ms___bonding =                   (ms_connecting | 0x00010000);

	protected static final int ms___connecting =                (ms_connecting | 0x00030000);

	protected static final int ms___initparam =                 (ms_connecting | 0x00040000);


	protected static final int ms_connected =                   0x20000000;



	protected static final int ms___idle =                      (ms_connected | 0x00010000);

	protected static final int ms___check =                     (ms_connected | 0x00100000);

	protected static final int ms_____checking =                (ms___check | 0x0100);

	protected static final int ms_____check_ok =                (ms___check | 0x0200);

	protected static final int ms___print =                     (ms_connected | 0x00110000);

	protected static final int ms_____prt_prepare =             (ms___print | 0x0100);

	protected static final int ms_____prt_send_data =           (ms___print | 0x1100);

	protected static final int ms_____prt_waitbuffer =          (ms___print | 0x1200);

	protected static final int ms_____prt_waitfinish =          (ms___print | 0x2100);

	protected static final int ms___getparam =                  (ms_connected | 0x00210000);

	protected static final int ms___setparam =                  (ms_connected | 0x00220000);


	protected static final int ms_pending =                     0x02000000;


	/**
	 * Bond machine states, which go through the bond handlers only.
	 */
	protected static final int bs_idle =                        (1 << 24);

	protected static final int bs_enableAdapter =               (2 << 24);

	protected static final int bs_bonding =                     (3 << 24);

	protected static final int bs_sppDiscovery =                (8 << 24);


	/**
	 * ConnectedRetryCount and ConnectedRetryDelay (ms) pace reconnects while jobs wait in pending.
	 */
	protected static final int ConnectedRetryCount =            3;
	protected static final long ConnectedRetryDelay =           1000;
	/**
	 * Back-off steps in seconds for reconnects with no job waiting, taken in order by
	 * mPendingRetryCount.
	 */
	protected static long[] mPendingRetryDelay =                {2, 5, 11, 23, 47};
	/**
	 * Job kinds are single bits inside WhatMainJobMask 0x0000FF00.
	 */
	public static final int WhatPrintBitmap =                   0x00000100;
	public static final int WhatRefreshPrinterParam =           0x00000200;
	public static final int WhatSetPrinterParam =               0x00000400;


	public static final int WhatMainJobMask =                   0x0000FF00;

	/**
	 * Covers the basic requests, jobs and bond requests, but no device or adapter event from
	 * 0x00100000 up.
	 */
	public static final int WhatAllMask =                       0x000FFFFF;


	/**
	 * Device and adapter events are sequential codes in one nibble rather than single bits; they
	 * are compared by value.
	 */
	protected static final int WhatOnReadDataPackage =          0x10000000;
	protected static final int WhatAdapterEnabling =            0x00100000;
	protected static final int WhatAdapterEnabled =             0x00200000;
	protected static final int WhatAdapterDisabled =            0x00300000;
	protected static final int WhatDeviceBonding =              0x00400000;
	protected static final int WhatDeviceBonded =               0x00500000;
	protected static final int WhatDeviceUnbonded =             0x00600000;
	protected static final int WhatDevicePairingRequest =       0x00700000;
	protected static final int WhatDeviceConnected =            0x00800000;
	protected static final int WhatDeviceDisconnected =         0x00900000;

	/**
	 * Masks the bond machine's requests, WhatBondDevice and WhatSppDiscovery.
	 */
	public static final int WhatBondFsmMask =                   0x000F0000;

	/**
	 * Basic requests use single bits, so several can be cancelled in one mask.
	 */
	public static final int WhatInit =                          0x00000001;
	public static final int WhatCancel =                        0x00000002;
	public static final int WhatConnect =                       0x00000004;
	public static final int WhatDisconnect =                    0x00000008;
	public static final int WhatReconnect =                     0x00000010;
	public static final int WhatNfcDiscovery =                  0x00000020;

	public static final int WhatSppDiscovery =                  0x00020000;
	public static final int WhatBondDevice =                    0x00010000;

	protected Context mContext;
	protected IKMPrinterCallback mCallback;
	/**
	 * Signalled by onStateChange to wake do_waitPrinterState.
	 */
	protected final WaitEvent mStateEvent =new WaitEvent();
	/**
	 * Free bytes in the printer's buffer as last reported, reduced by each write.
	 */
	protected int mBufferSize =0;
	/**
	 * Last status byte from the printer, reset before each status request.
	 */
	protected byte mIsPrintable =0;
	protected int mPendingRetryCount =0;
	/**
	 * Bits of actions cancelled by do_cancel or do_quit and not yet carried to the machines by
	 * WhatCancel.
	 */
	protected int mAsyncCancels =0;

	/**
	 * Last address given to do_connect; it outlives disconnects, so job calls and reconnects can
	 * use it.
	 */
	protected PrinterAddress mReqConnectAddress;


	protected PrinterState mPrinterState =PrinterState.Disconnected;





	/**
	 * The printer being connected or linked; the disconnected state sets it to null.
	 */
	protected PrinterAddress mPrinterAddress =null;
	/**
	 * Parameters of the current printer; the field is replaced, not changed, when a read finds
	 * differences.
	 */
	public PrinterParam mPrinterParam =CommandT10.Default_PrinterParam.clone();
	/**
	 * Copy that collects reply fields during a parameter read.
	 */
	protected PrinterParam mOngoingParam =CommandT10.Default_PrinterParam.clone();



	protected BluetoothSocket mBluetoothSocket;
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;
	protected SocketPackageReader mInputReader;
	protected BroadcastReceiver mAdapterReceiver;
	protected BroadcastReceiver mDiscoveryReceiver;


	protected BondDeviceMessage mBondingMessage;


	/**
	 * The one connect thread allowed to report; any other finds itself stale and stops.
	 */
	protected Thread mConnectThread;


	protected Bitmap mPrintBitmap;

	protected BitmapPackage mPrintPackage;

	protected PackageBuffer mPrintBuffer;

	protected int mPrintCopies;

	/**
	 * Copy number of the job, negative while its StartCopy is not yet reported.
	 */
	protected int mPrintCopy;


	protected MiniFsm mMainFsm;
	protected MiniFsm mBondFsm;


	/**
	 * Messages parked by RESULT_PENDING, created on first use and reset to null when emptied.
	 */
	protected ArrayList<Message> mPendingMessages;


	/**
	 * Carries a page and its print Bundle through the queue.
	 */
	protected class PrintMessage
	{
		public final Bitmap mBitmap;
		public final Bundle mParam;


		public PrintMessage(Bitmap bmp, Bundle printParam)
		{
			mBitmap =bmp;
			mParam  =printParam;
		}
	}


	protected class CancelActionException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CancelActionException()
		{
			super("CancelActionException");
		}
	}


	/**
	 * Carries the bond target and its PIN; an empty or null password becomes "0000".
	 */
	protected class BondDeviceMessage
	{
		public final PrinterAddress mAddress;
		public final String         mPassword;


		public BondDeviceMessage(String macAddress, String password)
		{
			this(new PrinterAddress(macAddress, AddressType.SPP), password);
		}


		public BondDeviceMessage(PrinterAddress address, String password)
		{
			if (password == null || password.isEmpty())
			{
				password ="0000";
			}
			mAddress =address;
			mPassword =password;
		}
	}
}
