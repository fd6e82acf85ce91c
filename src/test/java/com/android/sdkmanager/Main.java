package com.android.sdkmanager;

/** The tool in SdkToolsTest's own SDK: prints its arguments and the jar that it was loaded from. */
public class Main {

	public static void main(String[] args) {
		// The code source location shows which jar the class was loaded from.
		System.out.println("Main " + String.join(" ", args) + " from "
				+ Main.class.getProtectionDomain().getCodeSource().getLocation());
	}
}
