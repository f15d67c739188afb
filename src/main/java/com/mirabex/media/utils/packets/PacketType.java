/*
 * Abstract base of the four packet type classes; its constants hold each subclass's Class object,
 * so callers can refer to every type through PacketType alone.
 */
package com.mirabex.media.utils.packets;

public abstract class PacketType {

    public static final Class<DataPacketType> Data = DataPacketType.class;
    public static final Class<FatalPacketType> Fatal = FatalPacketType.class;
    public static final Class<ReconnectedPacketType> Reconnected = ReconnectedPacketType.class;
    public static final Class<EndOfStreamPacketType> EndOfStream = EndOfStreamPacketType.class;
}
