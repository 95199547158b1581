package de.valvotro.simpleticketsdescanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ScannerBackend;

// Rahmen der Tests: je Test ein frischer Backend-Stand-in mit den Daten aus stubs/
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected ScannerBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = ScannerHost.startBackend("stubs/backend-data.txt");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
