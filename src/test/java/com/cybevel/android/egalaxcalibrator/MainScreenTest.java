package com.cybevel.android.egalaxcalibrator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
   static eGalaxCalibrator startMain(String type, String model) throws Exception {
      System.setProperty("controller.type", type);
      System.setProperty("controller.model", model);
      System.setProperty("controller.firmware", "1.02");
      eGalaxCalibrator main = Robolectric.buildActivity(eGalaxCalibrator.class).setup().get();
      HostStart.waitForController();
      return main;
   }

   @Test
   public void infoGridShowsTheAttachedController() throws Exception {
      eGalaxCalibrator main = startMain("PCAP8100", "PCAP");
      assertEquals("Type: PCAP8100", main.infoGridView.getAdapter().getItem(0));
      assertEquals("Model: PCAP", main.infoGridView.getAdapter().getItem(1));
      assertEquals("Firmware: 1.02", main.infoGridView.getAdapter().getItem(2));
   }
}
