/*
 * Tests that tapping a message notification leads to OpenChatActivity, which records the chat and
 * then opens MainActivity. The tap writes open_chat_request as the sender's JID and the thread id
 * separated by a tab. When the intent carries no JID, no file is written and only MainActivity is
 * started.
 */
package im.bridge.egui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenChatActivityTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void tappingAMessageRecordsTheChatAndOpensTheApp() throws Exception {
        host.launch();
        host.background();
        // Sending the notification's content intent stands for the user's tap. Robolectric records
        // the activity that the tap starts.
        host.receive("alice", "{\"type\":\"message\",\"from\":\"alice@example.org\",\"body\":\"hi\",\"thread_id\":\"t1\"}")
                .contentIntent.send();
        Intent tap = shadowOf(host.app).getNextStartedActivity();
        assertEquals(OpenChatActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(OpenChatActivity.class, tap).setup();
        File request = host.file("open_chat_request");
        // The file holds the "from" value and the thread_id from the message event, separated by a
        // tab.
        assertEquals("alice@example.org\tt1", new String(Files.readAllBytes(request.toPath()), StandardCharsets.UTF_8));
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAJidItOnlyOpensTheApp() {
        // A bare intent without extras must not create the request file.
        Robolectric.buildActivity(OpenChatActivity.class, new Intent(host.app, OpenChatActivity.class)).setup();
        assertFalse(host.file("open_chat_request").exists());
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
