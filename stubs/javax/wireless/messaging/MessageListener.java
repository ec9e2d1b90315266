/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves. It holds only
 * what the game calls: the listener callback. MicroEmulator never delivers a message to it.
 */
package javax.wireless.messaging;

public interface MessageListener
{
    void notifyIncomingMessage( MessageConnection connection );
}
