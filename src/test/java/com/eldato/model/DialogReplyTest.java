/*
 * Builds server replies as JSONObjects and checks how ActionResult and LoginResult read them: as
 * an exception with name, message and user messages, or as a redirection that becomes a
 * DialogResponse. SessionErrors sorts an exception by its name. The shared session is passed into
 * each ActionResult, and a redirection's dialog handle refers back to that same session instance.
 */
package com.eldato.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.client.app.core.control.dialog.SessionErrors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** How a server reply is read: an exception, or a redirection to follow. */
public class DialogReplyTest {

    /**
     * One session shared by every ActionResult here; the redirection test expects its dialog
     * handle to hold this exact object.
     */
    private final SessionContext session = new SessionContext(new SystemContext("http://host", "soi-json-v02"), "S1", "");

    /**
     * A reply that holds only an exception object with a name and a message.
     */
    private static JSONObject exception(String name, String message) throws Exception {
        return new JSONObject().put("exception", new JSONObject().put("name", name).put("message", message));
    }

    @Test
    public void sessionLostIsRecognised() throws Exception {
        ActionResult lost = new ActionResult(session, exception("com.selnero.core.dialog.SessionNotFoundException", "gone"));
        assertTrue(lost.hasException());
        assertFalse(lost.hasRedirection());
        // Each check matches only its own exception name: not-found is not expired, and the other
        // way round.
        assertTrue(SessionErrors.isSessionNotFoundError(lost.getException()));
        assertFalse(SessionErrors.isSessionExpiredError(lost.getException()));

        ActionResult expired = new ActionResult(session, exception("com.selnero.core.dialog.SessionExpiredException", "late"));
        assertTrue(SessionErrors.isSessionExpiredError(expired.getException()));
        assertFalse(SessionErrors.isSessionNotFoundError(expired.getException()));
    }

    @Test
    public void logonExceptionsCarryTheirNameMessagesAndCause() throws Exception {
        JSONObject reply = exception("com.selnero.core.security.PasswordExpiredException", "Your password has expired.");
        // User messages are a typed list: WS_LTYPE names the element type and values holds the
        // entries.
        JSONObject messages = new JSONObject().put("WS_LTYPE", "WSUserMessage").put("values", new JSONArray()
                .put(new JSONObject().put("message", "Change it now").put("messageType", "WARNING").put("explanation", "")));
        reply.getJSONObject("exception").put("userMessages", messages)
                .put("cause", new JSONObject().put("name", "java.lang.IllegalStateException").put("message", "inner"));
        LoginResult expired = new LoginResult(reply);
        // A reply with an exception carries no redirection.
        assertNull(expired.getServerRedirection());
        assertEquals("com.selnero.core.security.PasswordExpiredException", expired.getException().getName());
        assertEquals("Your password has expired.", expired.getException().getMessage());
        assertEquals("Change it now", expired.getException().getUserMessages().get(0).getMessage());
        // A messageType of WARNING makes isWarning() true.
        assertTrue(expired.getException().getUserMessages().get(0).isWarning());

        LoginResult challenge = new LoginResult(exception("com.selnero.core.security.AuthenticationChallengeException", "Enter the code"));
        assertEquals("Enter the code", challenge.getException().getMessage());

        // A successful logon is a serverRedirection carrying the profile token.
        LoginResult ok = new LoginResult(new JSONObject().put("serverRedirection",
                new JSONObject().put("profileToken", "T").put("serverPath", "http://host/html/demo")));
        assertFalse(ok.hasException());
        assertEquals("T", ok.getServerRedirection().getProfileToken());
    }

    @Test
    public void redirectionToADialogIsRead() throws Exception {
        JSONObject redirection = new JSONObject().put("dialogType", "EDITOR").put("dialogMode", "READ").put("open", true)
                .put("objectId", "C1").put("dialogHandle", new JSONObject().put("handleValue", 7))
                .put("dialogProperties", new JSONObject().put("formsURL", "http://host/form.xml"));
        ActionResult result = new ActionResult(session, new JSONObject().put("redirection", redirection).put("elapsedTime", 12));
        assertFalse(result.hasException());
        DialogResponse to = result.getRedirection();
        assertEquals("EDITOR", to.getDialogType());
        assertEquals("READ", to.getDialogMode());
        assertTrue(to.isOpen());
        assertEquals(7, to.getDialogHandle().getHandleValue());
        // assertSame, not equals: the handle keeps the session it was read with.
        assertSame(session, to.getDialogHandle().getSessionHandle());
        assertEquals("http://host/form.xml", to.getDialogProperties().get("formsURL"));
        assertFalse(to.isNoopRedirection());

        DialogResponse noop = new ActionResult(session, new JSONObject().put("redirection", new JSONObject().put("noopRedirection", true))).getRedirection();
        assertTrue(noop.isNoopRedirection());
        // A no-op redirection carries no dialog handle.
        assertNull(noop.getDialogHandle());

        DialogResponse web = new ActionResult(session, new JSONObject().put("redirection", new JSONObject().put("webURL", "http://host/doc"))).getRedirection();
        assertEquals("http://host/doc", web.getWebUrl());
        // A web redirection carries no dialog type.
        assertNull(web.getDialogType());
    }

    @Test
    public void anExceptionWinsOverARedirection() throws Exception {
        JSONObject both = exception("com.selnero.core.dialog.SessionNotFoundException", "gone")
                .put("redirection", new JSONObject().put("noopRedirection", true));
        // With both keys present, only the exception is reported.
        ActionResult result = new ActionResult(session, both);
        assertTrue(result.hasException());
        assertFalse(result.hasRedirection());
    }
}
