/*
 * PacketType subclass carrying one public text field, message.
 */
package com.mirabex.media.utils.packets;

public class FatalPacketType extends PacketType {

    public String message;
}
