/*
 * Empty PacketType subclass used as a type marker via PacketType.Data.
 */
package com.mirabex.media.utils.packets;

public class DataPacketType extends PacketType {
}
