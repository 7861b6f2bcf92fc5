package de.bririfen.flumos;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensorstub.SensorStub;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final SensorStub stub = new SensorStub();

    @After
    public void stopStub() {
        stub.stop();
    }

    @Test
    public void connectsOverWlan() throws Exception {
        MainActivity activity = AppDriver.connectWlan(stub);
        assertEquals("Connected to FCU 4.10", AppDriver.text(activity, R.id.textViewStatus));
    }
}
