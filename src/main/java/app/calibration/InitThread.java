/*
 * Runs controller work for eGalaxCalibrator off the UI thread, choosing a branch by the mode given
 * at construction. Mode 0 reads the firmware version, type name and model name through Native into
 * the activity's string fields and posts them to handler as message 1. Any other mode
 * writes default calibration corners to the controller and posts message 2. Both branches close
 * the native connection and zero connectionHandle, so the caller must open the connection before
 * start().
 */
package app.calibration;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.cybevel.android.egalaxcalibrator.Native;
import com.cybevel.android.egalaxcalibrator.R;
import com.cybevel.android.egalaxcalibrator.eGalaxCalibrator;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class InitThread extends Thread
{
	public final int mode;
	public final eGalaxCalibrator calibrator;

	public InitThread(eGalaxCalibrator param, int action)
	{
		this.mode = action;
		this.calibrator = param;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
		case 0:
			// Read the hardware information of the controller
			final byte[] data = new byte[32];
			final int dataLength = data.length;
			// Each field starts with its label string; the value read below, or "Unknown", is
			// appended to it.
			calibrator.typeName = calibrator.getResources().getString(R.string.str_hw_type);
			calibrator.modelName = calibrator.getResources().getString(R.string.str_hw_model);
			calibrator.firmwareVersion = calibrator.getResources().getString(R.string.str_hw_version);
			Message message = new Message();
			Bundle bundle = new Bundle();
			Arrays.fill(data, 0, dataLength, (byte)0x00);

			int result;

			// The three reads share one 32-byte buffer without clearing it in between, so only the
			// first result characters are taken. A result of 0 or less counts as a failed read.
			result = Native.getFWVersion(data);

			if (result > 0) {
				calibrator.firmwareVersion += new String(data).substring(0, result);
			} else {
				calibrator.firmwareVersion += "Unknown";
			}

			result = Native.getTypeName(data);

			if (result > 0) {
				calibrator.typeName += new String(data).substring(0, result);
			} else {
				calibrator.typeName += "Unknown";
			}

			result = Native.getModelName(data);

			if (result > 0) {

				// A model name containing C8051 is logged as SATURN instead of the raw name.
				if (new String(data).substring(0, result).indexOf("C8051") != -1) {
					eGalaxCalibrator.appendModelName(calibrator, "SATURN");
				} else {
					eGalaxCalibrator.appendModelName(calibrator, new String( data).substring(0, result));
				}

			} else {
				eGalaxCalibrator.appendModelName(calibrator, "Unknown");
			}

			Native.closeConnection();
			calibrator.connectionHandle = 0;
			message.what = 1;
			bundle.putString("FWVersion", calibrator.firmwareVersion);
			bundle.putString("TypeName", calibrator.typeName);
			bundle.putString("ModelName", calibrator.modelName);
			message.setData(bundle);
			calibrator.handler.sendMessage(message);
			break;
		default:
			// Reset the calibration to its defaults
			int resolution;
			final Message msg = new Message();
			Log.d("eGalaxCalibrator", "Set to default.");
			// Read resolution
			byte[] report = new byte[32];
			Arrays.fill(report, 0, report.length, (byte)0x00);

			// deviceType 14 starts from 16384 and other types from 4096. When typeName contains
			// PCAP8, a successful report read overrides this value.
			if (eGalaxCalibrator.deviceType == 14) {
				resolution = 16384;
			} else {
				resolution = 4096;
			}

			if (calibrator.typeName.indexOf("PCAP8") != -1) {

				if (Native.GetReportInfo(report) == 0) {
					// Bytes 1 and 2 form a low-byte-first value, and the mask drops sign
					// extension; for example, report[1] = 0xFF and report[2] = 0x0F give 0x0F00 +
					// 0xFF + 1 = 4096.
					int hi = (report[2] <<  8) & 0xFFFF;
					int lo = (report[1]) & 0xFF;
					resolution = hi + lo + 1;
				}
			}

			Log.d("eGalaxCalibrator", "Resolution=" + resolution);
			// Corners sit one eighth in from each edge. For 4096, x1 = 512 (low 0x00, high 0x02)
			// and x2 = 3584 (low 0x00, high 0x0E); for 16384, x1 = 2048 and x2 = 14336.
			int x1 = resolution / 8;
			final int x1_low = x1 & 0xFF;
			final int x1_high = (x1 >> 8) & 0xFF;
			final int x2 = resolution * 7 / 8;
			final int x2_low = x2 & 0xFF;
			final int x2_high = (x2 >> 8) & 0xFF;

			if (eGalaxCalibrator.deviceType == 14)
			{
				final byte[] paramTable = new byte[21];
				final byte[] tmpBuffer = new byte[64];
				final int bufferLength = 64;
				final byte[] bufferLengthArray = ByteBuffer.allocate(4).putInt(bufferLength).array();
				int status = Native.PCAPAccessParamTable((byte) 0x00, (byte) 0x00, tmpBuffer, bufferLengthArray);

				// Nothing is written unless the read returns 1, but message 2 is still sent below.
				if (status == 1) {
					Native.EX5960SetWorkingMode(0x8001);

					for (int i = 0; i < paramTable.length; i++) {
						paramTable[i] = tmpBuffer[i];
					}

					// Bytes 0 to 4 keep the values read from the controller. The pairs give four
					// corners: bytes 5 to 8 hold (x1, x2), 9 to 12 (x1, x1), 13 to 16 (x2, x1) and
					// 17 to 20 (x2, x2).
					paramTable[9] = (byte) x1_low;
					paramTable[10] = (byte) x1_high;
					paramTable[11] = (byte) x1_low;
					paramTable[12] = (byte) x1_high;

					paramTable[17] = (byte) x2_low;
					paramTable[18] = (byte) x2_high;
					paramTable[19] = (byte) x2_low;
					paramTable[20] = (byte) x2_high;

					paramTable[13] = (byte) x2_low;
					paramTable[14] = (byte) x2_high;
					paramTable[15] = (byte) x1_low;
					paramTable[16] = (byte) x1_high;

					paramTable[5] = (byte) x1_low;
					paramTable[6] = (byte) x1_high;
					paramTable[7] = (byte) x2_low;
					paramTable[8] = (byte) x2_high;

					// The table is written back with first argument 1 instead of 0, and then the
					// 0x8001 working mode is cleared to 0.
					Native.PCAPAccessParamTable((byte) 0x01, (byte) 0x00, paramTable, ByteBuffer.allocate(4).putInt(paramTable.length).array());
					Native.EX5960SetWorkingMode(0);
				}
			}
			else
			{

				if (eGalaxCalibrator.usesEepromCalibration()) {
					final int[] data2 = new int[64];
					final int status = Native.getEEPROMData(data2);

					// The write runs only when the read returned 0, and entries 41 to 63 keep what
					// was read.
					if (status == 0) {
						final int caliraw1_rawx1 = 102;
						final int caliraw1_rawy1 = 102;
						final int caliraw1_rawx2 = 1945;
						final int caliraw1_rawy2 = 102;
						final int caliraw1_rawx3 = 102;
						final int caliraw1_rawy3 = 1945;
						final int caliraw1_rawx4 = 1945;
						final int caliraw1_rawy4 = 1945;
						// Entries 0 to 7 and 33 to 40 get the same four corners built from 102 and
						// 1945, and entries 8 to 32 are zeroed.
						data2[0] = caliraw1_rawx1;
						data2[1] = caliraw1_rawy1;
						data2[2] = caliraw1_rawx2;
						data2[3] = caliraw1_rawy2;
						data2[4] = caliraw1_rawx3;
						data2[5] = caliraw1_rawy3;
						data2[6] = caliraw1_rawx4;
						data2[7] = caliraw1_rawy4;
						for (int i = 8; i < 33; i++) {
							data2[i] = 0;
						}

						data2[33] = caliraw1_rawx1;
						data2[34] = caliraw1_rawy1;
						data2[35] = caliraw1_rawx2;
						data2[36] = caliraw1_rawy2;
						data2[37] = caliraw1_rawx3;
						data2[38] = caliraw1_rawy3;
						data2[39] = caliraw1_rawx4;
						data2[40] = caliraw1_rawy4;
						final int status2 = Native.setEEPROMData(data2);

						if (status2 == 0) {
							// The firmware is reset only after setEEPROMData returns 0.
							Native.resetDevFirmware();
							msg.what = 2;
						}
					}
				}
				else
				{
					Native.EX5960SetWorkingMode(0x8001);
					// Points 0 to 3 get the same x1/x2 corner pairs as the parameter-table path.
					// The call with 255 follows the four points, and the working mode then goes
					// back to 0.
					Native.EX5960SetCaliRaw(0, 0, x1_low, x1_high, x2_low, x2_high);
					Native.EX5960SetCaliRaw(0, 1, x2_low, x2_high, x2_low, x2_high);
					Native.EX5960SetCaliRaw(0, 2, x2_low, x2_high, x1_low, x1_high);
					Native.EX5960SetCaliRaw(0, 3, x1_low, x1_high, x1_low, x1_high);

					Native.EX5960SetCaliRaw(255, 0, 0, 0, 0, 0);
					Native.EX5960SetWorkingMode(0);
				}
			}

			// Message 2 is sent whatever the writes returned, and before the connection is closed.
			msg.what = 2;
			calibrator.handler.sendMessage(msg);
			Native.closeConnection();
			calibrator.connectionHandle = 0;
			break;
		}
	}
}
