package com.jalrevex.mmconnectorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The first commit's public classes that the app itself does not call. */
public class UtilitiesTest extends AppTest {

    @Test
    public void logFileGetsTextAppendedAndIsDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        _cExtFileTextLog log = new _cExtFileTextLog();
        log.appendToLog("first\n");
        log.appendToLog("second\n");
        File file = new File(documents, "mmconnectorapp.log");
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(file.toPath())));
        log.deleteLogFile();
        assertFalse(file.exists());
    }

    @Test
    public void encodeGivesTheBase64HmacSha256OfTheDataWithTheBase64Key() throws Exception {
        // RFC 4231, test case 2: key "Jefe"
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=\n",
                utilsConnect.encode("SmVmZQ==", "what do ya want for nothing?"));
    }

    @Test
    public void callbackUrlSendsOkAndKoEscapedToThePageFunction() throws Exception {
        _cCallbackUrl callback = new _cCallbackUrl(webView, "page", "test");
        callback.doCallbackOK("result", "{\"name\":\"it's \\\"here\\\"\"}");
        callback.doCallbackKO("failed: 'x'");
        assertEquals("it's \"here\"", await("page").getJSONObject("result").getString("name"));
        assertEquals("{\"status\":\"KO\",\"error\":{\"message\":\"failed: 'x'\"}}",
                await("page", received -> received.size() == 2).get(1).toString());
    }
}
