/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves. The game only
 * names this type, as the argument of MessageListener.notifyIncomingMessage.
 */
package javax.wireless.messaging;

/**
 * Declares none of JSR-120's methods, unlike the real interface.
 */
public interface MessageConnection extends javax.microedition.io.Connection
{
}
