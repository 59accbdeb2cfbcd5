package com.sybevia.earth101;

public class EarthDownloaderService extends b.b.a.b.a.a.i.e {
	public static final byte[] SALT = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// You must use the public key belonging to your publisher account
	@Override
	public String h() {
		return "YOUR_BASE64_PUBLIC_KEY";
	}

	@Override
	public byte[] i() {
		return SALT;
	}

	@Override
	public String f() {
		// This is the receiver's fully qualified class name, so renaming or moving
		// EarthAlarmReceiver changes it.
		return EarthAlarmReceiver.class.getName();
	}
}
