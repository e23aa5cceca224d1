/*
 * Callback for the four request types SessionControlReceiver decodes. Each request object is
 * reused by the receiver for the next message of its type, so a handler must copy any field it
 * keeps past the call.
 */
package lansaren.efix.control;

import lansaren.efix.control.message.SessionDisableRequest;
import lansaren.efix.control.message.SessionDisconnectRequest;
import lansaren.efix.control.message.SessionEnableRequest;
import lansaren.efix.control.message.SessionResetRequest;

public interface SessionControlHandler {

    void onSessionEnableRequest(SessionEnableRequest request);

    void onSessionDisableRequest(SessionDisableRequest request);

    void onSessionDisconnectRequest(SessionDisconnectRequest request);

    void onSessionResetRequest(SessionResetRequest request);

}
