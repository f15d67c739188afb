/*
 * Empty PacketType subclass used as a type marker via PacketType.EndOfStream.
 */
package com.mirabex.media.utils.packets;

public class EndOfStreamPacketType extends PacketType {
}
