/*
 * Wraps a MulticastSocket as a WASI datagram socket; bind and send convert IOException into a WASI
 * errno. canReceive tests readiness by actually receiving one packet with a short timeout and
 * stashing it, and the next receiveFrom hands over that packet before it touches the socket.
 * Non-blocking mode is a socket timeout, and a receive that times out is reported as 0 bytes. The
 * source of the last packet handed over is kept for getLastSender.
 */
package ej.wasi.io.socket;

import ej.annotation.Nullable;
import ej.wasi.FileType;
import ej.wasi.Wasi;
import ej.wasi.WasiConstants;
import ej.wasi.WasiIOException;
import ej.wasi.io.WasiIO;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class WasiDatagramSocket implements WasiSocketOpt, WasiIO {

    private final MulticastSocket socket;
    /**
     * Recorded for isNonBlocking; the actual behaviour comes from the socket timeout set in
     * setNonBlocking.
     */
    private boolean nonBlocking;

    @Nullable
    private InetSocketAddress lastSender;

    /**
     * Guards pendingPacket, which canReceive fills and receiveFrom empties.
     */
    private final Object pendingLock = new Object();
    @Nullable
    private DatagramPacket pendingPacket;

    public WasiDatagramSocket() throws IOException {
        // A null address creates an unbound socket, so options such as reuse can be set before
        // bind.
        socket = new MulticastSocket(null);
    }

    public void bind(InetSocketAddress address) throws IOException {
        try {
            socket.bind(address);
        } catch (IOException e) {
            int wasiErrno = Wasi.extractWasiErrno(e);
            throw new WasiIOException(wasiErrno);
        }
    }

    /**
     * Returns the requested length: DatagramSocket.send either sends the whole packet or throws.
     */
    public int sendTo(byte[] data, int offset, int length, InetSocketAddress destination) throws IOException {
        DatagramPacket packet = new DatagramPacket(data, offset, length, destination);
        try {
            socket.send(packet);
        } catch (IOException e) {
            int wasiErrno = Wasi.extractWasiErrno(e);
            throw new WasiIOException(wasiErrno);
        }
        return length;
    }

    public int receiveFrom(byte[] data, int offset, int length) throws IOException {
        // check for a stashed packet from canReceive
        synchronized (pendingLock) {
            DatagramPacket stashed = pendingPacket;
            if (stashed != null) {
                pendingPacket = null;
                // The copy is truncated to the caller's length, e.g. a 1500-byte stashed packet
                // and length 512 give 512 bytes, and the rest is lost because the stash is
                // cleared.
                int copyLen = Math.min(stashed.getLength(), length);
                System.arraycopy(stashed.getData(), stashed.getOffset(), data, offset, copyLen);
                lastSender = new InetSocketAddress(stashed.getAddress(), stashed.getPort());
                return copyLen;
            }
        }

        DatagramPacket packet = new DatagramPacket(data, offset, length);
        try {
            // With timeout 0, set when blocking, this waits until a datagram arrives.
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            // no data currently available (non-blocking mode)
            return 0;
        }
        lastSender = new InetSocketAddress(packet.getAddress(), packet.getPort());
        return packet.getLength();
    }

    /**
     * The stashed packet refers to peekBuffer itself, so the caller must leave that buffer
     * unchanged until receiveFrom runs; datagrams longer than it are truncated on receipt.
     */
    public boolean canReceive(byte[] peekBuffer) throws IOException {
        synchronized (pendingLock) {
            if (pendingPacket != null) {
                return true;
            }
        }

        // The caller's timeout is saved and restored in finally, so a probe never changes the
        // blocking mode.
        int savedTimeout = socket.getSoTimeout();
        socket.setSoTimeout(WasiConstants.NON_BLOCKING_TIMEOUT);
        try {
            DatagramPacket packet = new DatagramPacket(peekBuffer, peekBuffer.length);
            socket.receive(packet);
            synchronized (pendingLock) {
                pendingPacket = packet;
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } finally {
            socket.setSoTimeout(savedTimeout);
        }
    }

    @Nullable
    public InetSocketAddress getLastSender() {
        return lastSender;
    }

    @Nullable
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public FileType getType() {
        return FileType.SOCKET_DGRAM;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void setNonBlocking(boolean on) throws IOException {
        nonBlocking = on;
        // SO_TIMEOUT 0 means wait forever, which gives blocking mode.
        socket.setSoTimeout(on ? WasiConstants.NON_BLOCKING_TIMEOUT : 0);
    }

    public boolean isNonBlocking() {
        return nonBlocking;
    }

    @Override
    public void setBroadcast(boolean on) throws IOException {
        socket.setBroadcast(on);
    }

    @Override
    public boolean getBroadcast() throws IOException {
        return socket.getBroadcast();
    }

    @Override
    public void setReuseAddress(boolean on) throws IOException {
        socket.setReuseAddress(on);
    }

    @Override
    public void setReceiveBufferSize(int size) throws IOException {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws IOException {
        return socket.getReceiveBufferSize();
    }

    @Override
    public void setSendBufferSize(int size) throws IOException {
        socket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws IOException {
        return socket.getSendBufferSize();
    }

    public void setMulticastInterface(InetAddress iface) throws IOException {
        socket.setInterface(iface);
    }

    public void setMulticastTTL(int ttl) throws IOException {
        socket.setTimeToLive(ttl);
    }

    public void setMulticastLoopback(boolean enable) throws IOException {
        // setLoopbackMode takes a flag that disables loopback, so enable is inverted.
        socket.setLoopbackMode(!enable);
    }

    public void joinGroup(InetAddress group) throws IOException {
        socket.joinGroup(group);
    }

    public void leaveGroup(InetAddress group) throws IOException {
        socket.leaveGroup(group);
    }

    public void setMulticastNetworkInterface(int interfaceIndex) throws IOException {
        // Index 0 keeps the current interface, and an index that matches no interface is also
        // ignored.
        if (interfaceIndex != 0) {
            NetworkInterface netIf = NetworkInterface.getByIndex(interfaceIndex);
            if (netIf != null) {
                socket.setNetworkInterface(netIf);
            }
        }
    }

    public void joinGroup(InetAddress group, int interfaceIndex) throws IOException {
        // A null interface lets the socket use its default or previously set interface.
        NetworkInterface netIf = (interfaceIndex != 0) ? NetworkInterface.getByIndex(interfaceIndex) : null;
        socket.joinGroup(new InetSocketAddress(group, 0), netIf);
    }

    public void leaveGroup(InetAddress group, int interfaceIndex) throws IOException {
        NetworkInterface netIf = (interfaceIndex != 0) ? NetworkInterface.getByIndex(interfaceIndex) : null;
        socket.leaveGroup(new InetSocketAddress(group, 0), netIf);
    }
}
