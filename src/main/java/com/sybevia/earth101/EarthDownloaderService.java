package com.sybevia.earth101;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class EarthDownloaderService extends DownloaderService {
	public static final byte[] SALT = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// You must use the public key belonging to your publisher account
	@Override
	public String getPublicKey() {
		return "YOUR_BASE64_PUBLIC_KEY";
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// This is the receiver's fully qualified class name, so renaming or moving
		// EarthAlarmReceiver changes it.
		return EarthAlarmReceiver.class.getName();
	}
}
