/*
 * Implements a listening TCP socket in two phases. bind checks the address and binds a
 * ServerSocket; listen then closes it and binds a fresh one to the recorded address with the
 * requested backlog, because ServerSocket takes the backlog only at bind. Options set before
 * listen are kept in fields so they can be applied again to the new socket. canAccept tests
 * readiness by accepting for real with a short timeout and queues the connection, and accept
 * drains that queue before it waits on the server. Non-blocking mode is a timeout, and a timeout
 * in that mode makes accept return null.
 */
package ej.wasi.io.socket;

import ej.annotation.Nullable;
import ej.wasi.FileType;
import ej.wasi.Wasi;
import ej.wasi.WasiConstants;
import ej.wasi.WasiIOException;
import ej.wasi.io.WasiIO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class WasiServerSocket implements WasiSocketOpt, WasiIO, WasiConstants {

    private ServerSocket server;
    boolean bound;
    private boolean listening;
    @Nullable
    private InetSocketAddress addr;
    /**
     * The default timeout read from a fresh ServerSocket; it is restored when non-blocking mode is
     * turned off.
     */
    private final int timeout;
    private boolean nonBlocking = false;
    private boolean reuseAddress = false;
    /**
     * -1 marks the size as never set, so listen leaves the new socket's default in place.
     */
    private int receiveBufferSize = -1;
    /**
     * Connections taken by canAccept and not yet returned, oldest first.
     */
    ArrayList<Socket> acceptedSockets = new ArrayList<>();

    public WasiServerSocket() throws IOException {
        this.server = new ServerSocket();
        this.timeout = server.getSoTimeout();
    }

    public synchronized void bind(InetSocketAddress addr) throws IOException {
        if (bound) {
            throw new WasiIOException(ERRNO_INVAL);
        }
        InetAddress inetAddr = addr.getAddress();
        // A specific address must belong to a local interface; only the wildcard address skips
        // this check.
        if (!inetAddr.isAnyLocalAddress()) {
            if (NetworkInterface.getByInetAddress(inetAddr) == null) {
                throw new WasiIOException(ERRNO_ADDRNOTAVAIL);
            }
        }
        try {
            // Reuse is forced on here so that listen can bind the same port again right after
            // closing this socket.
            server.setReuseAddress(true);
            server.bind(addr, 0);
        } catch (IOException e) {
            int wasiErrno = Wasi.extractWasiErrno(e);
            throw new WasiIOException(wasiErrno);
        }
        // The bound address is recorded, so binding to port 0 stores the assigned port and listen
        // reuses that port.
        this.addr = (InetSocketAddress) server.getLocalSocketAddress();
        this.bound = true;
    }

    public synchronized void listen(int backlog) throws IOException {
        if (!bound) {
            throw new IOException("not bound");
        }
        // A second listen does nothing, so its backlog is ignored.
        if (listening) {
            return;
        }
        server.close();
        ServerSocket newServer = new ServerSocket();
        newServer.setReuseAddress(reuseAddress);
        if (receiveBufferSize > 0) {
            newServer.setReceiveBufferSize(receiveBufferSize);
        }
        if (nonBlocking) {
            newServer.setSoTimeout(NON_BLOCKING_TIMEOUT);
        } else {
            newServer.setSoTimeout(timeout);
        }
        try {
            newServer.bind(addr, backlog);
            // The server is replaced only on success; on failure the old, now closed socket
            // remains and listening stays false.
            server = newServer;
            listening = true;
        } catch (IOException e) {
            newServer.close();
            int wasiErrno = Wasi.extractWasiErrno(e);
            throw new WasiIOException(wasiErrno);
        }
    }

    @Nullable
    public synchronized WasiSocket accept() throws IOException {
        if (!listening) {
            throw new WasiIOException(ERRNO_INVAL);
        }
        try {
            Socket socket;
            if (!acceptedSockets.isEmpty()) {
                // Connections already accepted by canAccept are returned first, in the order they
                // arrived.
                socket = acceptedSockets.remove(0);
            } else {
                socket = server.accept();
            }
            return new WasiSocket(socket);
        } catch (SocketTimeoutException e) {
            if (nonBlocking) {
                return null;
            }
            // In blocking mode a timeout is passed on to the caller instead of being turned into
            // null.
            throw e;
        }
    }

    @Nullable
    public SocketAddress getLocalSocketAddress() {
        return server.getLocalSocketAddress();
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        // Connections queued by canAccept and never accepted are closed with it.
        for (Socket socket : acceptedSockets) {
            socket.close();
        }
        acceptedSockets.clear();
    }

    public synchronized boolean canAccept() throws IOException {
        if (!listening) {
            // Before listen, the socket reports itself as ready.
            return true;
        }
        boolean canAccept = true;
        ServerSocket srv = this.server;
        int savedTimeout = srv.getSoTimeout();
        srv.setSoTimeout(NON_BLOCKING_TIMEOUT);
        try {
            // A connection accepted here is queued and handed over by the next accept.
            Socket acceptedSocket = srv.accept();
            acceptedSockets.add(acceptedSocket);
        } catch (SocketTimeoutException e) {
            canAccept = false;
        } catch (IOException e) {
            // other errors are ignored here and reported as acceptable
        }
        srv.setSoTimeout(savedTimeout);
        return canAccept;
    }

    @Override
    public FileType getType() {
        return FileType.SOCKET_STREAM;
    }

    @Override
    public synchronized void setNonBlocking(boolean nonBlocking) throws IOException {
        if (nonBlocking) {
            server.setSoTimeout(NON_BLOCKING_TIMEOUT);
        } else {
            server.setSoTimeout(timeout);
        }
        this.nonBlocking = nonBlocking;
    }

    @Override
    public void setBroadcast(boolean on) throws IOException {
    }

    @Override
    public boolean getBroadcast() throws IOException {
        return false;
    }

    @Override
    public void setReuseAddress(boolean on) throws IOException {
        // Applied now and also kept, so listen can apply it to the socket it creates.
        this.server.setReuseAddress(on);
        this.reuseAddress = on;
    }

    @Override
    public void setReceiveBufferSize(int size) throws IOException {
        this.server.setReceiveBufferSize(size);
        this.receiveBufferSize = size;
    }

    @Override
    public int getReceiveBufferSize() throws IOException {
        return server.getReceiveBufferSize();
    }

    @Override
    public void setSendBufferSize(int size) throws IOException {
        // ServerSocket doesn't have a send buffer size 
    }

    @Override
    public int getSendBufferSize() throws IOException {
        // ServerSocket doesn't have a send buffer size 
        return server.getReceiveBufferSize();
    }
}
