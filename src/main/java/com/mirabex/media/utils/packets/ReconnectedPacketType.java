/*
 * PacketType subclass holding two public ints: a metadata offset and a reconnection count.
 */
package com.mirabex.media.utils.packets;

public class ReconnectedPacketType extends PacketType
{
	public int metaDataOffset;
	public int numberOfReconnections;
}
