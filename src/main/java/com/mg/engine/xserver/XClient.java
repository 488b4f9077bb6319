/*
 * Serves one X11 client connection on its own daemon thread. It reads the connection handshake,
 * then loops reading length-framed requests and dispatches each one by major opcode to a handler.
 * A handler either changes objects the server holds by ID (windows, pixmaps, GCs, properties,
 * atoms) or writes a reply built with Writer and stamped with the current sequence count. Drawing
 * requests paint opaque ARGB ints straight into a drawable's pixels array and then call
 * server.damage(). IDs the client creates are kept in owned so that close() can free them all
 * through the server, and the byte order fixed at setup governs every Reader.
 */
package com.mg.engine.xserver;

import com.mg.engine.EngineLog;
import com.mg.engine.xserver.X11.Reader;
import com.mg.engine.xserver.X11.Writer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Una aplicacion X conectada. Habla el protocolo X11 y pinta cada primitiva
 * de dibujo en los pixeles de sus ventanas y pixmaps.
 *
 * Cubre el nucleo necesario para que se vea y se use: ventanas, atributos,
 * geometria, atomos, propiedades, imagenes, areas y formas. Lo que un cliente
 * pide y no se pinta (extensiones!) no rompe nada: la peticion se descarta.
 */
final class XClient {

    /** Longitud maxima de peticion (en palabras de 4 bytes) anunciada por BIG-REQUESTS. */
    private static final int MAX_REQUEST_WORDS = 0x3FFFFF;

    /**
     * Holds windows, pixmaps, GCs and atoms by ID; handlers look objects up, store them, free them
     * and report damage through it.
     */
    private final XServer server;
    private final Socket socket;
    /**
     * Connection number: it names the thread, picks idBase and tags the log lines.
     */
    private final int index;

    /** Generador de IDs de esta aplicacion: el cliente i va de idBase a idBase+idMask. */
    private final int idBase;
    /**
     * IDs this connection created and has not freed; close() frees each one through the server.
     * Every access synchronizes on the set itself.
     */
    private final Set<Integer> owned = new HashSet<Integer>();
    /**
     * Both streams are set in run() before setup(), and every handler writes to out on the
     * assumption that it exists.
     */
    private DataInputStream in;
    private OutputStream out;
    /**
     * Chosen from the first handshake byte; every Reader built for this connection is given it.
     */
    private boolean bigEndian;
    /** Contador de peticion X11: el campo "sequence number" numera las respuestas. */
    private int sequence = 0;
    /**
     * Set by close(). It is volatile so that the request loop and the thread's catch block see the
     * change even when close() runs on another thread.
     */
    private volatile boolean closed = false;

    /* Extensiones: QueryExtension las "presenta" con estos codigos mayores. */
    private final Map<String, Integer> extensions = new HashMap<String, Integer>();
    /**
     * Reverse of extensions, filled in the same setup() loop; dispatchExtension uses it to turn a
     * major opcode of 128 or more back into a name.
     */
    private final Map<Integer, String> extByOpcode = new HashMap<Integer, String>();

    /* Diagnostico: cuenta las peticiones por tipo para ver que se usa de verdad. */
    private final Map<Integer, Integer> opcodeCounts = new HashMap<Integer, Integer>();
    /**
     * Number of first-seen opcodes note() has logged; it stops at 40 to bound the log.
     */
    private int loggedDistinct = 0;
    /* Diagnostico: cuantas imagenes se anotaron en el log. */
    private int imageFrames = 0;

    /**
     * Only stores references and computes the ID base; no socket I/O happens until start().
     */
    XClient(XServer server, Socket socket, int index) {
        this.server = server;
        this.socket = socket;
        // The idBase assignment below gives index 0 the range starting at 0x40000000 and index 1
        // the range starting at 0x41000000. With the 0xFFFFFF mask sent at setup, each connection
        // allocates within its own top byte.
        this.index = index;
        /* Cada cliente recibe su propio rango de ids para sus recursos. */
        this.idBase = (index + 64) << 24;
    }

    void start() {
        // self lets the anonymous Runnable reach this connection's private run(), since this
        // inside the Runnable would mean the Runnable.
        final XClient self = this;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    self.run();
                } catch (Throwable t) {
                    /*
                     * Codigo que se sale de lo pensado no mata al motor:
                     * cerrar la conexion basta. Solo se avisa si la
                     * conexion no estaba ya cerrada.
                     */
                    if (!closed) EngineLog.append("Conexion X terminada: " + t);
                } finally {
                    // Runs after a normal return and after any Throwable, so the socket and the
                    // owned IDs are released on every exit path of the thread.
                    self.close();
                }
            }
        }, "mg-xclient-" + index);
        // Daemon, so a client that is still connected does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    void close() {
        // Set first, so the loop stops at its next check and a failure caused by the socket
        // closing below is not logged as an error.
        closed = true;
        // Closing the socket also makes a read blocked on the loop thread fail, which ends that
        // thread through its catch and finally.
        try { socket.close(); } catch (IOException ignored) { }
        synchronized (owned) {
            // Each ID the client created and did not free itself is freed in the server. A second
            // close() finds the set empty and frees nothing.
            for (Integer id : owned) server.free(id.intValue());
            owned.clear();
        }
        server.removeClient(this);
    }

    /* ----------------------------------------------------------- conexion */

    private void run() throws IOException {
        InputStream raw = socket.getInputStream();
        // Replies collect in this 64 KiB buffer and leave at the flush after each request, so
        // several writes from one handler go out together.
        out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
        /* Buffer de lectura: sin el, cada byte del protocolo es un read()
         * al kernel. */
        in = new DataInputStream(new BufferedInputStream(raw, 64 * 1024));

        // setup() returns true whenever it returns at all; a short or broken handshake ends by an
        // exception from readFully.
        if (!setup()) return;
        loop();
    }

    /** Handshake de conexion: el cliente se presenta y el servidor describe el mundo. */
    private boolean setup() throws IOException {
        EngineLog.append("X cliente #" + index + ": conexion abierta, esperando saludo.");
        // The fixed 12-byte prefix holds the byte-order byte, an unused byte, the major and minor
        // version, the lengths of the auth name and auth data, and two unused bytes.
        byte[] hdr = new byte[12];
        in.readFully(hdr);
        // Only 'B' means MSB-first; any other byte value is read as LSB-first.
        bigEndian = hdr[0] == (byte) 0x42;        /* 'B' = big-endian */
        Reader r = new Reader(hdr, bigEndian);
        // These offsets match the prefix layout and are read with the byte order just chosen.
        int major = r.u16(2), minor = r.u16(4);
        int nameLen = r.u16(6), dataLen = r.u16(8);
        // Name and data lengths are summed and rounded up to 4: name 18 and data 16 give 34,
        // rounded to 36 bytes skipped.
        int pad = (nameLen + dataLen + 3) / 4 * 4;
        // With both lengths zero there is nothing more to read.
        if (pad > 0) {
            byte[] rest = new byte[pad];
            in.readFully(rest);                   /* nombre + datos de autorizacion (ignorados) */
        }
        /* La version dice que el cliente habla X11 distinto; no rechazamos:
         * el protocolo basico es compatible entre versiones. */
        EngineLog.append("X saludo #" + index + ": version " + major + "." + minor
                + ", orden " + (bigEndian ? "BE" : "LE") + ".");
        // The version is only logged; the connection continues for any major number.
        if (major != 11) EngineLog.append("Cliente X con version no soportada: "
                + major + "." + minor);
        /* Extensiones disponibles (las del motor). El campo minor_opcode es el
         * segundo byte de cada peticion, de modo que este nombre identifica la
         * acción. Se asignan a partir de 128 (la primera libre). */
        final String[] EXT =
            {"BIG-REQUESTS", "XC-MISC", "RANDR", "RENDER", "SHAPE", "XFIXES"};
        // The six names get consecutive majors from 128 in array order: BIG-REQUESTS gets 128 and
        // XFIXES gets 133.
        int nextOp = 128;
        for (String name : EXT) {
            extensions.put(name, nextOp);
            extByOpcode.put(nextOp, name);
            nextOp++;
        }
        // The reply goes out before any request is read, and the flush makes sure it leaves the
        // buffer now.
        writeSetupReply();
        out.flush();
        EngineLog.append("Capa de dibujo: cliente X conectado.");
        return true;
    }

    /** Respuesta de exito al handshake: describe la (unica) pantalla y su VisualID. */
    private void writeSetupReply() throws IOException {
        // VISUAL and VISUAL32 are the two visual IDs described below, and createWindow,
        // getWindowAttributes and getImage fall back to 0x21. ROOT 1 is the root ID that
        // getGeometry, queryTree and queryPointer also report, and COLORMAP 0x20 is what
        // listInstalledColormaps returns.
        final int VISUAL = 0x21;          /* TrueColor 24 */
        final int VISUAL32 = 0x22;        /* TrueColor 32 */
        final int ROOT = 1;
        final int COLORMAP = 0x20;
        String vendor = "MG Engine";
        byte[] vendorBytes = vendor.getBytes("US-ASCII");

        // The body is built first so that its length is known for the 8-byte header written last.
        Writer w = new Writer();
        w.u32(1);                          /* success */
        // Base and mask together tell the client it may allocate IDs from idBase to idBase +
        // 0xFFFFFF.
        w.u32(idBase);
        w.u32(0xFFFFFF);                   /* resource-id-mask */
        w.u32(256);                        /* motion-buffer-size */
        w.u16(vendorBytes.length);
        // 65535 words is the limit for the ordinary 16-bit length field; bigger requests use the
        // BIG-REQUESTS form capped by MAX_REQUEST_WORDS.
        w.u16(65535);                      /* maximum-request-length */
        w.u8(1);                           /* number of screens */
        w.u8(3);                           /* number of pixmap formats */
        // LSB image order matches getImage, which emits each pixel as B, G, R, A bytes.
        w.u8(0);                           /* image byte order = LSB */
        w.u8(0);                           /* bitmap bit order = LSB */
        w.u8(32);                          /* bitmap scanline unit */
        w.u8(32);                          /* bitmap scanline pad */
        w.u8(8);                           /* min-keycode */
        w.u8(255);                         /* max-keycode */
        w.u32(0);                          /* unused */
        w.bytes(vendorBytes);
        // The vendor string is padded to a 4-byte boundary so the format list after it stays
        // aligned.
        w.pad();

        /* Formatos de pixmap */
        w.u8(24).u8(32).u8(32).zeros(5);  /* depth 24 -> 32bpp ZPixmap */
        // Each pixmap format entry is 8 bytes: depth, bits per pixel, scanline pad, then 5 zero
        // bytes. Depths 24 and 32 both use 32 bits per pixel, which putImage and getImage rely on.
        w.u8(32).u8(32).u8(32).zeros(5);  /* depth 32 -> 32bpp ZPixmap */
        w.u8(1).u8(1).u8(32).zeros(5);    /* depth 1 -> 1bpp (bitmaps) */

        /* Pantalla */
        int w_px = server.width(), h_px = server.height();
        // Root window, default colormap and white/black pixels in the 0x00RRGGBB layout used by
        // the visuals.
        w.u32(ROOT);
        w.u32(COLORMAP);
        w.u32(0x00FFFFFF);                 /* white pixel */
        w.u32(0x00000000);                 /* black pixel */
        w.u32(0);                          /* current input masks */
        // Pixel size follows the server's current size; the millimetre size is fixed.
        w.u16(w_px).u16(h_px);             /* tamaño en pixeles */
        w.u16(338).u16(190);               /* tamaño en milimetros */
        w.u16(1).u16(1);                   /* min/max installed maps */
        w.u32(VISUAL);                     /* root visual */
        w.u8(0);                           /* backing-stores: never */
        w.u8(0);                           /* save-unders */
        w.u8(24);                          /* root depth */
        // Two depth entries follow. Each is the depth, an unused byte, a visual count and 4 unused
        // bytes, then one 24-byte visual from writeVisual.
        w.u8(2);                           /* allowed depths */

        /* Profundidad 24: un visual TrueColor. */
        w.u8(24).u8(0).u16(1).u32(0);      /* 24-depth: 1 visual */
        writeVisual(w, VISUAL);
        /* Profundidad 32: un visual TrueColor (XID 0x22). */
        w.u8(32).u8(0).u16(1).u32(0);      /* 32-depth: 1 visual */
        writeVisual(w, VISUAL32);

        // With the 9-byte vendor name padded to 12, the body is 32 fixed bytes + 12 + 24 of
        // formats + 40 of screen + 2 × 32 of depths = 172 bytes, so the header below reports 43
        // words.
        byte[] body = w.toBytes();

        Writer head = new Writer();
        head.u8(1);                        /* status: success */
        head.u8(0);                        /* unused */
        head.u16(11);                      /* protocol major */
        head.u16(0);                       /* protocol minor */
        // The length counts the data after this 8-byte header in 4-byte units; every piece of the
        // body is a multiple of 4, so the division is exact.
        head.u16(body.length / 4);         /* longitud total en unidades de 4 bytes */
        head.bytes(body);
        out.write(head.toBytes());
    }

    /* visual_t: id, clase, bits/rgb, entradas, rojo/verde/azul, padding. */
    private void writeVisual(Writer w, int visualId) {
        // Writes one 24-byte visual record. Its masks match the 0x00RRGGBB layout that the drawing
        // code keeps in pixel ints.
        w.u32(visualId);
        w.u8(4);                           /* TrueColor */
        w.u8(8);                           /* bits-per-rgb */
        w.u16(256);                        /* entradas de paleta */
        w.u32(0xFF0000);                   /* red mask */
        w.u32(0x00FF00);                   /* green mask */
        w.u32(0x0000FF);                   /* blue mask */
        w.u32(0);                          /* unused */
    }

    /* ------------------------------------------------------------- bucle */

    private void loop() throws IOException {
        // Runs until end of stream or until close() sets closed; an exception from reading or
        // flushing leaves the method instead.
        while (!closed) {
            byte[] req = readRequest();
            // null means the client closed the stream at a request boundary.
            if (req == null) break;
            Reader r = new Reader(req, bigEndian);
            int op = r.u8(0);
            // Counted before dispatch, so every reply and event the handler writes carries this
            // request's number. The first request after setup is 1, and requests without a reply
            // still advance the count.
            sequence++;
            note(op);
            // Any Throwable from the handler is logged and the loop goes on to the next request.
            // This includes a write error or an index error from a request shorter than its
            // fields.
            try {
                dispatch(op, req, r);
            } catch (Throwable t) {
                /* Una peticion rara no tumba la conexion: solo se anota. */
                EngineLog.append("Peticion X " + op + " fallo: " + t);
            }
            // This flush is outside the try, so a failure here propagates out of loop() and ends
            // the connection.
            out.flush();
        }
        // Reached only on a clean exit; an exception leaving the loop skips the summary.
        logRequestSummary();
    }

    /** Cuenta la peticion y anota los primeros tipos distintos vistos. */
    private void note(int op) {
        // Synchronized because logRequestSummary reads the same map.
        synchronized (opcodeCounts) {
            Integer n = opcodeCounts.get(op);
            if (n == null) {
                opcodeCounts.put(op, 1);
                // Only the first 40 distinct opcodes are logged; later new ones are still counted.
                if (loggedDistinct < 40) {
                    loggedDistinct++;
                    EngineLog.append("X peticion " + op + " ("
                            + opcodeName(op) + ").");
                }
            } else {
                opcodeCounts.put(op, n + 1);
            }
        }
    }

    /** Imprime los tipos de peticion de la conexion al cerrarse: lo que este
     *  cliente uso de verdad. */
    private void logRequestSummary() {
        synchronized (opcodeCounts) {
            // A connection that sent no requests produces no summary line.
            if (opcodeCounts.isEmpty()) return;
            StringBuilder sb = new StringBuilder("Resumen X: ");
            boolean first = true;
            // HashMap order, so the summary lists opcodes in no fixed order.
            for (Map.Entry<Integer, Integer> e : opcodeCounts.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(opcodeName(e.getKey())).append("=").append(e.getValue());
            }
            EngineLog.append(sb.toString());
        }
    }

    /** Nombre legible de un codigo de peticion X11 (los mas comunes). */
    private static String opcodeName(int op) {
        // Only used for log text; the names cover a subset of the opcodes that dispatch handles.
        switch (op) {
            case 1:  return "CreateWindow";
            case 2:  return "ChangeWindowAttributes";
            case 3:  return "GetWindowAttributes";
            case 4:  return "DestroyWindow";
            case 8:  return "MapWindow";
            case 9:  return "MapSubwindows";
            case 10: return "UnmapWindow";
            case 12: return "ConfigureWindow";
            case 14: return "GetGeometry";
            case 15: return "QueryTree";
            case 16: return "InternAtom";
            case 17: return "GetAtomName";
            case 18: return "ChangeProperty";
            case 20: return "GetProperty";
            case 26: return "GrabPointer";
            case 38: return "QueryPointer";
            case 42: return "SetInputFocus";
            case 43: return "GetInputFocus";
            case 44: return "QueryKeymap";
            case 45: return "OpenFont";
            case 53: return "CreatePixmap";
            case 55: return "CreateGC";
            case 56: return "ChangeGC";
            case 61: return "ClearArea";
            case 62: return "CopyArea";
            case 70: return "PolyFillRectangle";
            case 72: return "PutImage";
            case 73: return "GetImage";
            case 78: return "CreateColormap";
            case 98: return "QueryExtension";
            case 99: return "ListExtensions";
            case 101: return "GetKeyboardMapping";
            case 127: return "NoOperation";
            // An unnamed code below 128 becomes "op" plus the number, e.g. 7 gives "op7"; every
            // code from 128 up reads "extension".
            default: return op >= 128 ? "extension" : ("op" + op);
        }
    }

    /** Lee una peticion X completa (4 bytes de cabecera + cuerpo). */
    private byte[] readRequest() throws IOException {
        // Only the first byte is checked for end of stream; returning null there lets loop() stop
        // cleanly.
        int b0 = in.read();
        if (b0 < 0) return null;
        int b1 = in.read(), b2 = in.read(), b3 = in.read();
        /* La longitud viene en el orden de bytes del cliente. */
        int len16 = bigEndian
                ? ((b2 & 0xFF) << 8) | (b3 & 0xFF)
                : (b2 & 0xFF) | ((b3 & 0xFF) << 8);
        // len16 counts 4-byte words including this header. LSB-first bytes b2=0x03, b3=0x00 give 3
        // words: a 12-byte array with 8 bytes read after the header. Zero marks the extended form
        // handled below.
        if (len16 != 0) {
            // The header bytes are copied back in, so opcode and data byte sit at offsets 0 and 1
            // as the handlers expect.
            byte[] r = new byte[len16 * 4];
            r[0] = (byte) b0; r[1] = (byte) b1; r[2] = (byte) b2; r[3] = (byte) b3;
            in.readFully(r, 4, r.length - 4);
            return r;
        }
        /* BIG-REQUESTS: la longitud real queda en la palabra de 32 bits siguiente. */
        byte[] ext = new byte[4];
        in.readFully(ext);
        // len32 also counts the header and this length word; the mask keeps it unsigned before the
        // size check.
        long len32 = new Reader(ext, bigEndian).u32(0) & 0xFFFFFFFFL;
        // Same cap as the BIG-REQUESTS reply; anything longer ends the connection through the
        // exception.
        if (len32 > MAX_REQUEST_WORDS) {
            throw new IOException("Peticion X demasiado larga: " + len32 + " palabras.");
        }
        int total = (int) (len32 * 4);
        // Lengths of 0 or 1 are raised to 8 bytes, so the array below still holds the 4-byte
        // header and the read count is never negative.
        if (total < 8) total = 8;
        /* La palabra extra de longitud no queda en la peticion: los campos
         * siguen en los mismos desplazamientos que en la forma normal. */
        byte[] r = new byte[total - 4];
        r[0] = (byte) b0; r[1] = (byte) b1; r[2] = (byte) b2; r[3] = (byte) b3;
        // With len32 = 1000, total is 4000: the array holds 3996 bytes, and 3992 are read after
        // the copied header. Bytes 2 and 3 of the copy stay zero, the original length field.
        in.readFully(r, 4, total - 8);
        return r;
    }

    /* ------------------------------------------------------- distribucion */

    private void dispatch(int op, byte[] req, Reader r) throws IOException {
        // Routes by major opcode. Each handler reads its own fields from r at the offsets of that
        // request's layout, and only requests that have replies write to out.
        switch (op) {
            case 1:   createWindow(r); break;
            case 2:   changeWindowAttributes(r); break;
            case 3:   getWindowAttributes(r); break;
            case 4:   destroyWindow(r); break;
            case 5:   destroySubwindows(r); break;
            case 7:   reparent(r); break;
            case 8:   mapWindow(r); break;
            case 9:   mapSubwindows(r); break;
            case 10:  unmapWindow(r); break;
            case 11:  unmapSubwindows(r); break;
            case 12:  configure(r); break;
            case 14:  getGeometry(r); break;
            case 15:  queryTree(r); break;
            case 16:  internAtom(r); break;
            case 17:  getAtomName(r); break;
            case 18:  changeProperty(r); break;
            case 19:  deleteProperty(r); break;
            case 20:  getProperty(r); break;
            case 21:  listProperties(r); break;
            case 23:  getSelectionOwner(r); break;
            // GrabPointer is answered with a refusal status by grabReply.
            case 26:  grabReply(r); break;        /* GrabPointer */
            case 38:  queryPointer(r); break;
            case 39:  motionEvents(r); break;
            case 40:  translateCoords(r); break;
            case 43:  getInputFocus(r); break;
            case 44:  queryKeymap(r); break;
            case 45:  openFont(r); break;
            // CloseFont, FreePixmap, FreeGC, FreeCursor and the colormap frees all carry the ID at
            // offset 4, so one helper serves them.
            case 46:  freeOwned(r); break;       /* CloseFont */
            case 47:  queryFont(r); break;
            case 48:  queryTextExtents(r); break;
            case 49:  listFonts(r); break;
            case 50:  listFontsWithInfo(r); break;
            case 52:  getFontPath(r); break;
            case 53:  createPixmap(r); break;
            case 54:  freeOwned(r); break;       /* FreePixmap */
            case 55:  createGc(r); break;
            case 56:  changeGc(r); break;
            case 57:  copyGc(r); break;
            case 60:  freeOwned(r); break;       /* FreeGC */
            case 61:  clearArea(r); break;
            case 62:  copyArea(r); break;
            // CopyPlane takes the same path; its bit-plane field is not read.
            case 63:  copyArea(r); break;        /* CopyPlane -> copia basica */
            case 64:  polyPoint(r); break;
            // PolySegment shares the handler, which tells the two apart by reading the opcode byte
            // again.
            case 65:  case 66: polyLine(r); break;   /* PolyLine / PolySegment (pares sueltos) */
            case 67:  polyRectangle(r); break;
            case 70:  polyFillRectangle(r); break;
            case 72:  putImage(r); break;
            case 73:  getImage(r); break;
            // CreateColormap only records the ID at offset 4 so that close() can free it; no
            // colormap object is created.
            case 78:  registerOwned((int) r.u32(4)); break;   /* CreateColormap */
            // 79 and 80 both free the colormap ID at offset 4.
            case 79:  case 80: freeOwned(r); break;
            case 83:  listInstalledColormaps(r); break;
            case 84:  allocColor(r); break;
            case 85:  allocNamedColor(r); break;
            case 86:  allocColorCells(r); break;
            case 87:  allocColorPlanes(r); break;
            case 91:  queryColors(r); break;
            case 92:  lookupColor(r); break;
            // Both cursor creations only record the new ID, so FreeCursor and close() have
            // something to release.
            case 93:  registerOwned((int) r.u32(4)); break;   /* CreateCursor */
            case 94:  registerOwned((int) r.u32(4)); break;   /* CreateGlyphCursor */
            case 95:  freeOwned(r); break;       /* FreeCursor */
            case 97:  queryBestSize(r); break;
            // The raw request array is passed along, but queryExtension reads only through r.
            case 98:  queryExtension(r, req); break;
            case 99:  listExtensions(r); break;
            case 101: getKeyboardMapping(r); break;
            case 103: getKeyboardControl(r); break;
            case 106: getPointerControl(r); break;
            case 108: getScreenSaver(r); break;
            case 110: listHosts(r); break;
            // 116 and 118 get a status reply of 0 from simpleSuccess.
            case 116: case 118: simpleSuccess(r); break;
            case 117: getPointerMapping(r); break;
            case 119: getModifierMapping(r); break;
            // The listed opcodes are accepted and dropped with no reply.
            case 13: case 22: case 24: case 25: case 27: case 28: case 29:
            case 30: case 31: case 32: case 33: case 34: case 35: case 36:
            case 37: case 41: case 42: case 51: case 58: case 59: case 68:
            case 69: case 71: case 74: case 75: case 76: case 77: case 81:
            case 82: case 88: case 89: case 90: case 96: case 100: case 102:
            case 104: case 105: case 107: case 109: case 111: case 112:
            case 113: case 114: case 115:
                /* Peticiones sin respuesta que aqui no se aplican. */
                break;
            case 127: /* NoOperation */ break;
            default:
                /* Codigos >= 128: extensiones registradas en el saludo; el
                 * resto se descarta. */
                if (op >= 128) dispatchExtension(op, r);
                // Unlisted opcodes below 128 end here too and are dropped silently.
                break;
        }
    }

    /* ------------------------------------------------------------ ventanas */

    private void createWindow(Reader r) throws IOException {
        // Fixed part: window ID at 4, parent at 8, position at 12 and 14, size at 16 and 18,
        // border at 20, class at 22, visual at 24 and value mask at 28. The depth byte at 1 is not
        // read.
        int wid = (int) r.u32(4);
        int parent = (int) r.u32(8);
        int x = r.i16(12), y = r.i16(14);
        int w = r.u16(16), h = r.u16(18);
        int border = r.u16(20);
        int cls = r.u16(22);
        int visual = (int) r.u32(24);
        int mask = (int) r.u32(28);

        // May be null; the window is then still stored and owned, just not linked under any
        // parent.
        XWindow parentW = server.window(parent);
        /*
         * class 0 = CopyFromParent: profundidad y visual del padre. Si no,
         * profundidad 24 y, con visual 0, el TrueColor 24 (0x21).
         */
        int wdepth = 24;
        int wvisual = visual;
        // Class 0 with no known parent falls to the visual check below and keeps depth 24.
        if (cls == 0 && parentW != null) {
            wdepth = parentW.depth;
            wvisual = parentW.visualId;
        } else if (visual == 0) {
            wvisual = 0x21;
        }
        // The XWindow takes the parent ID as given, even when parentW is null.
        XWindow win = new XWindow(wid, parent, x, y, w, h, border, wdepth, wvisual);
        // Class 2 is InputOnly; classes 0 and 1 are both treated as InputOutput.
        win.inputOnly = cls == 2;
        server.put(wid, win);
        // Recorded so that close() frees it if the client never destroys it.
        registerOwned(wid);
        // Children keep creation order, which is the order queryTree reports.
        if (parentW != null) parentW.children.add(win);

        // The value list starts at byte 32, right after the fixed part.
        applyWindowValues(win, mask, r, 32);

        EngineLog.append("X ventana creada 0x" + Integer.toHexString(wid)
                + " " + w + "x" + h + " clase=" + cls + ".");
    }

    private void changeWindowAttributes(Reader r) throws IOException {
        // Mask at 8 and values from 12; an unknown window ID is ignored with no reply.
        int wid = (int) r.u32(4);
        int mask = (int) r.u32(8);
        XWindow win = server.window(wid);
        if (win == null) return;
        applyWindowValues(win, mask, r, 12);
    }

    /** Aplica los valores de un CreateWindow/ChangeWindowAttributes segun su mascara. */
    private void applyWindowValues(XWindow win, int mask, Reader r, int start) {
        // Values come one 4-byte slot per set mask bit, in ascending bit order. Every set bit must
        // advance off even when its value is ignored, or all later values would come from the
        // wrong slot. Mask 0x802 puts the background pixel at start and the event mask at start +
        // 4.
        int off = start;
        if ((mask & 0x00000001) != 0) {                 /* background pixmap */
            int pix = (int) r.u32(off); off += 4;
            // None leaves the pixels as they are and marks the background unset.
            if (pix == 0) {                              /* None: no repintar */
                win.backgroundSet = false;
            } else if (pix == 1) {                       /* ParentRelative: heredado */
                /* no hay nada propio que rellenar; queda transparente */
                win.backgroundSet = false;
            } else {
                // Only an XPixmap is tiled, and only at this moment; any other drawable still
                // marks the background as set.
                XDrawable px = server.drawable(pix);
                if (px instanceof XPixmap) fillWindowFromPixmap(win, (XPixmap) px);
                win.backgroundSet = true;
            }
        }
        if ((mask & 0x00000002) != 0) {                 /* background pixel */
            // Low 24 bits plus opaque alpha: 0x00123456 becomes 0xFF123456.
            win.backgroundPixel = (int) (r.u32(off) & 0xFFFFFF) | 0xFF000000; off += 4;
            win.backgroundSet = true;
            // Filling right away overwrites whatever the window already held.
            win.fill(win.backgroundPixel);
        }
        if ((mask & 0x00000004) != 0) off += 4;          /* border pixmap (ignorado) */
        if ((mask & 0x00000008) != 0) off += 4;          /* border pixel (ignorado) */
        if ((mask & 0x00000010) != 0) off += 4;          /* bit gravity */
        if ((mask & 0x00000020) != 0) off += 4;          /* win gravity */
        if ((mask & 0x00000040) != 0) off += 4;          /* backing store */
        if ((mask & 0x00000080) != 0) off += 4;          /* backing planes */
        if ((mask & 0x00000100) != 0) off += 4;          /* backing pixel */
        if ((mask & 0x00000200) != 0) {                 /* override-redirect */
            // Any nonzero value counts as true.
            win.overrideRedirect = r.u32(off) != 0; off += 4;
        }
        if ((mask & 0x00000400) != 0) off += 4;          /* save-under */
        if ((mask & 0x00000800) != 0) {                 /* event mask */
            // sendEvent and sendConfigure test bit 17 of this mask before writing anything.
            win.eventMask = (int) r.u32(off); off += 4;
        }
        if ((mask & 0x00001000) != 0) off += 4;          /* do-not-propagate */
        if ((mask & 0x00002000) != 0) {                 /* colormap */
            win.colormapId = (int) r.u32(off); off += 4;
        }
        // Cursor is the last bit read, so off need not advance; higher bits are never read.
        if ((mask & 0x00004000) != 0) win.cursorId = (int) r.u32(off); /* cursor */
    }

    /** Copia un pixmap pequeno como mosaico dentro de una ventana (tiling de fondo). */
    private void fillWindowFromPixmap(XWindow win, XPixmap px) {
        // A missing pixel array on either side skips the copy.
        if (px.pixels == null || win.pixels == null) return;
        for (int y = 0; y < win.height; y++) {
            // The pixmap repeats from the window origin: with a 4×4 pixmap, window pixel (5, 6)
            // takes pixmap pixel (1, 2).
            int py = y % px.height;
            for (int x = 0; x < win.width; x++) {
                int pxx = x % px.width;
                win.pixels[y * win.width + x] = px.pixels[py * px.width + pxx];
            }
        }
    }

    private void getWindowAttributes(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        // The reply is 32 bytes plus 3 words, 44 bytes in all. An unknown ID still gets a reply
        // built from defaults (visual 0x21, colormap 0x20, map state 2) rather than an error.
        Writer w = new Writer();
        w.u8(1).u8(0).u16(sequence).u32(3);   /* reply, backing-store, length */
        w.u32(win == null ? 0x21 : win.visualId);
        // Class 2 reports InputOnly; every other window reports InputOutput.
        w.u16(win != null && win.inputOnly ? 2 : 1);
        w.u8(0).u8(0);                         /* bit/win gravity */
        w.u32(0);                              /* backing planes */
        w.u32(0);                              /* backing pixel */
        w.u8(0);                               /* save-under */
        w.u8(1);                               /* map-is-installed */
        // mapState follows mapWindow and unmapWindow: 2 after mapping and 0 after unmapping.
        w.u8(win != null ? win.mapState : 2);  /* map-state */
        w.u8(win != null && win.overrideRedirect ? 1 : 0);
        w.u32(win == null ? 0x20 : win.colormapId);
        w.u32(win == null ? 0 : win.eventMask);      /* tu event-mask */
        // Only this connection's mask is tracked, so all-event-masks repeats it.
        w.u32(win == null ? 0 : win.eventMask);      /* all-event-masks (estimado) */
        w.u16(0);                              /* do-not-propagate */
        w.u16(0);                              /* unused */
        out.write(w.toBytes());
    }

    private void destroyWindow(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        if (win == null) return;
        // Iterates a copy so the children list may change during the frees. Only direct children
        // are freed here, by ID.
        for (XWindow c : new ArrayList<XWindow>(win.children)) server.free(c.id);
        XWindow parentW = server.window(win.parentId);
        // Unlinked from its parent so the window no longer appears in queryTree.
        if (parentW != null) parentW.children.remove(win);
        server.free(wid);
        // Dropped from owned so that close() does not free it again.
        releaseOwned(wid);
        // Tells the server the picture changed so that it redraws.
        server.damage();
    }

    private void destroySubwindows(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        if (win == null) return;
        // Frees each direct child and empties the list, but the window itself stays.
        for (XWindow c : new ArrayList<XWindow>(win.children)) server.free(c.id);
        win.children.clear();
        server.damage();
    }

    private void reparent(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        int newParent = (int) r.u32(8);
        int x = r.i16(12), y = r.i16(14);
        XWindow win = server.window(wid);
        XWindow np = server.window(newParent);
        // Both windows must exist; otherwise nothing changes.
        if (win == null || np == null) return;
        XWindow oldP = server.window(win.parentId);
        if (oldP != null) oldP.children.remove(win);
        win.parentId = newParent;
        // The position is taken as given, relative to the new parent, and no event is sent.
        win.x = x; win.y = y;
        // Appended last, so it becomes the new parent's final child in queryTree order.
        np.children.add(win);
        server.damage();
    }

    private void mapWindow(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        if (win == null) return;
        win.mapped = true;
        // Marked viewable no matter whether its ancestors are mapped.
        win.mapState = 2;                                  /* IsViewable */
        EngineLog.append("X ventana mostrada 0x" + Integer.toHexString(wid) + " "
                + win.width + "x" + win.height + ".");
        // MapNotify then ConfigureNotify, each written only if the window selected
        // StructureNotify.
        sendEvent(win, 19, wid, 0);                        /* MapNotify */
        sendConfigure(win);
        server.damage();
    }

    private void mapSubwindows(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        if (win == null) return;
        // Direct children only, and no events are sent for them.
        for (XWindow c : win.children) { c.mapped = true; c.mapState = 2; }
        server.damage();
    }

    private void unmapWindow(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        if (win == null) return;
        win.mapped = false;
        // State 0 is IsUnmapped; UnmapNotify follows only if StructureNotify is selected.
        win.mapState = 0;
        sendEvent(win, 18, wid, 0);                         /* UnmapNotify */
        server.damage();
    }

    private void unmapSubwindows(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        if (win == null) return;
        // Direct children only, with no events.
        for (XWindow c : win.children) { c.mapped = false; c.mapState = 0; }
        server.damage();
    }

    private void configure(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        // The value mask is 16 bits at 8; values start at 12, one 4-byte slot per set bit in
        // ascending order.
        int mask = r.u16(8);
        XWindow win = server.window(wid);
        if (win == null) return;
        int off = 12;
        // Bits 0x1 to 0x10 are x, y, width, height and border width. The sibling and stack-mode
        // bits come after them and are not read, so the earlier offsets stay correct.
        if ((mask & 0x0001) != 0) { win.x = r.i16(off); off += 4; }
        if ((mask & 0x0002) != 0) { win.y = r.i16(off); off += 4; }
        // Width and height are applied separately; with mask 0x000C the window is resized twice,
        // first to the new width and then to the new height.
        if ((mask & 0x0004) != 0) { win.resize(r.u16(off), win.height); off += 4; }
        if ((mask & 0x0008) != 0) { int h = r.u16(off); win.resize(win.width, h); off += 4; }
        if ((mask & 0x0010) != 0) { win.borderWidth = r.u16(off); off += 4; }
        // The ConfigureNotify carries the geometry after all the changes.
        sendConfigure(win);
        server.damage();
    }

    private void getGeometry(Reader r) throws IOException {
        int d = (int) r.u32(4);
        // Only windows resolve here. Any other ID, including a pixmap, gets root-sized geometry at
        // depth 24.
        XWindow win = server.window(d);
        Writer w = new Writer();
        // Depth goes in byte 1 and no extra words follow.
        w.u8(1).u8(win == null ? 24 : win.depth).u16(sequence).u32(0);
        w.u32(1);                              /* raiz */
        w.u16(win == null ? 0 : win.x);
        w.u16(win == null ? 0 : win.y);
        w.u16(win == null ? server.width() : win.width);
        w.u16(win == null ? server.height() : win.height);
        w.u16(win == null ? 0 : win.borderWidth);
        // Padding to the fixed 32-byte reply size.
        w.zeros(10);
        out.write(w.toBytes());
    }

    private void queryTree(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        int[] kids;
        // An unknown window gets an empty child list instead of an error.
        if (win == null) {
            kids = new int[0];
        } else {
            kids = new int[win.children.size()];
            for (int i = 0; i < kids.length; i++) kids[i] = win.children.get(i).id;
        }
        Writer w = new Writer();
        // The reply length is one word per child ID. Root is 1, and parent is 0 for an unknown
        // window.
        w.u8(1).u8(0).u16(sequence).u32(kids.length);
        w.u32(1);                              /* raiz */
        w.u32(win == null ? 0 : win.parentId);
        w.u16(kids.length).zeros(14);
        for (int k : kids) w.u32(k);
        out.write(w.toBytes());
    }

    /* --------------------------------------------------------------- atomos */

    private void internAtom(Reader r) throws IOException {
        // The only-if-exists flag is at byte 1, the name length at 4 and the name bytes from 8;
        // the table is reached through server.atoms().
        int onlyIfExists = r.u8(1);
        int n = r.u16(4);
        // ISO-8859-1 maps each byte to exactly one char, so the name round-trips byte for byte.
        String name = new String(read(r, 8, n), "ISO-8859-1");
        int atom = server.atoms().intern(name, onlyIfExists != 0);
        Writer w = new Writer();
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u32(atom);
        // Zero padding brings the reply to 32 bytes.
        w.zeros(20);
        out.write(w.toBytes());
    }

    private void getAtomName(Reader r) throws IOException {
        int atom = (int) r.u32(4);
        String name = server.atoms().name(atom);
        // An unknown atom yields an empty name rather than an error.
        byte[] b = (name == null ? "" : name).getBytes("ISO-8859-1");
        // Pads to a 4-byte boundary: a 7-byte name gets 1 pad byte and a reply length of 2 words.
        int pad = (4 - (b.length % 4)) % 4;
        Writer w = new Writer();
        w.u8(1).u8(0).u16(sequence).u32((b.length + pad) / 4);
        w.u16(b.length).zeros(22);
        w.bytes(b).zeros(pad);
        out.write(w.toBytes());
    }

    /* ----------------------------------------------------------- propiedades */

    private void changeProperty(Reader r) throws IOException {
        // Layout: mode at 1, window at 4, property at 8, type at 12, format at 16, item count at
        // 20 and data from 24.
        int mode = r.u8(1);
        int wid = (int) r.u32(4);
        int prop = (int) r.u32(8);
        int type = (int) r.u32(12);
        int format = r.u8(16);
        int n = (int) r.u32(20);
        XWindow win = server.window(wid);
        if (win == null) return;

        // unit is bytes per item: format 8, 16 or 32 gives 1, 2 or 4. Format 32 with n = 3 reads
        // 12 bytes.
        int unit = format / 8;
        // read() leaves zeros where the request is shorter than the declared data.
        byte[] data = read(r, 24, n * unit);

        if (mode == 0) {                                   /* Replace */
            win.properties.put(prop, new XProperty(prop, type, format, data));
        } else if (mode == 1 || mode == 2) {               /* Prepend / Append */
            // An absent property is simply created for prepend and append.
            XProperty cur = win.properties.get(prop);
            if (cur == null) {
                win.properties.put(prop, new XProperty(prop, type, format, data));
            } else {
                byte[] merged = new byte[cur.data.length + data.length];
                if (mode == 1) {                           /* Prepend */
                    System.arraycopy(data, 0, merged, 0, data.length);
                    System.arraycopy(cur.data, 0, merged, data.length, cur.data.length);
                } else {                                   /* Append */
                    System.arraycopy(cur.data, 0, merged, 0, cur.data.length);
                    System.arraycopy(data, 0, merged, cur.data.length, data.length);
                }
                // The merged value takes the new type and format.
                win.properties.put(prop, new XProperty(prop, type, format, merged));
            }
        } else if (mode == 3) {
            // Mode 3 removes the property; any other mode changes nothing.
            win.properties.remove(prop);
        }
    }

    private void deleteProperty(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        int prop = (int) r.u32(8);
        XWindow win = server.window(wid);
        // An unknown window or property is ignored without a reply.
        if (win != null) win.properties.remove(prop);
    }

    private void getProperty(Reader r) throws IOException {
        // Layout: delete flag at 1, window at 4, property at 8, type at 12, offset at 16 and
        // length at 20.
        int del = r.u8(1);
        int wid = (int) r.u32(4);
        int prop = (int) r.u32(8);
        int reqType = (int) r.u32(12);   /* AnyPropertyType o tipo exacto */
        long longOffset = r.u32(16) & 0xFFFFFFFFL;
        long longLen = r.u32(20) & 0xFFFFFFFFL;
        XWindow win = server.window(wid);
        XProperty p = win == null ? null : win.properties.get(prop);
        // A missing window or property reads as empty data with format 0 and type 0, and the reply
        // reports those values.
        byte[] data = p == null ? new byte[0] : p.data;
        int format = p == null ? 0 : p.format;
        int actualType = p == null ? 0 : p.type;

        // Format 0 would give unit 0; using 1 keeps the divisions below defined.
        int unit = format / 8; if (unit == 0) unit = 1;

        /* Lado servidor de XGetWindowProperty: extraer [long_offset..+long_len). */
        long startBytes = longOffset * 4L;
        // Offset and length are in 4-byte units. With 10 bytes of format-8 data, offset 1 and
        // length 1: start 4, maxItems 4, available 6, numItems 4, 4 bytes returned and bytesAfter
        // 2. An offset past the end returns zero items.
        int offset = startBytes >= data.length ? data.length : (int) startBytes;
        if (offset < 0) offset = 0;
        // Here a requested length of 0 is treated as no limit.
        long maxItems = (longLen == 0) ? Long.MAX_VALUE : longLen * 4L / unit;
        int available = data.length - offset;
        // Rounds down to whole items, so a trailing partial item is counted in bytesAfter.
        int numItems = (int) Math.min(available / unit, maxItems); /* redondea hacia abajo */
        if (numItems < 0) numItems = 0;
        int itemBytes = numItems * unit;
        int bytesAfter = data.length - offset - itemBytes;
        byte[] value = new byte[itemBytes];
        System.arraycopy(data, offset, value, 0, itemBytes);

        // Deletion happens after the value has been copied, so this reply still carries it.
        if (del != 0 && win != null) win.properties.remove(prop);

        // The reply length covers the value rounded up to whole words.
        int len32 = (itemBytes + 3) / 4;
        Writer w = new Writer();
        w.u8(1).u8(format).u16(sequence).u32(len32);
        w.u32(actualType);
        w.u32(bytesAfter);
        w.u32(numItems);                /* nro de items del tipo format */
        w.zeros(12);
        // The value is padded to 4 bytes to match len32.
        w.bytes(value).pad();
        out.write(w.toBytes());
    }

    private void listProperties(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        int[] names = new int[0];
        if (win != null) {
            names = new int[win.properties.size()];
            int i = 0;
            // Atoms come in the properties map's iteration order.
            for (Integer k : win.properties.keySet()) names[i++] = k.intValue();
        }
        Writer w = new Writer();
        // The reply length is one word per atom.
        w.u8(1).u8(0).u16(sequence).u32(names.length);
        w.u16(names.length).zeros(22);
        for (int k : names) w.u32(k);
        out.write(w.toBytes());
    }

    /* ---------------------------------------------- seleccion y puntero */

    private void getSelectionOwner(Reader r) throws IOException {
        /* No hay administrador de selecciones (clipboard): owner = None. */
        Writer w = new Writer();
        // 32-byte reply with owner 0 for every selection.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u32(0);  /* owner = None */
        w.zeros(20);
        out.write(w.toBytes());
    }

    private void grabReply(Reader r) throws IOException {
        /* AlreadyGrabbed: no hay gestor de agarre, siempre rechaza. */
        Writer w = new Writer();
        // Status 1 in byte 1 is AlreadyGrabbed, so the client never gets the pointer.
        w.u8(1).u8(1).u16(sequence).u32(0);
        w.zeros(24);
        out.write(w.toBytes());
    }

    private void queryPointer(Reader r) throws IOException {
        /* Cursor en el origen del root, sin modificadores. */
        Writer w = new Writer();
        // Byte 1 set to 1 is same-screen.
        w.u8(1).u8(1).u16(sequence).u32(0);
        w.u32(1);                          /* root */
        // Child 0 is None.
        w.u32(0);
        w.u16(0).u16(0);                   /* root x, y */
        w.u16(0).u16(0);                   /* win x, y */
        // Key and button mask 0: nothing is held.
        w.u16(0);
        w.zeros(6);
        out.write(w.toBytes());
    }

    private void motionEvents(Reader r) throws IOException {
        /* Sin eventos de movimiento acumulados que devolver. */
        Writer w = new Writer();
        // An empty event list is returned.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u32(0);                          /* cantidad de eventos */
        w.zeros(20);
        out.write(w.toBytes());
    }

    /** TranslateCoords (40): responde siempre con child = None en el origen. */
    private void translateCoords(Reader r) throws IOException {
        Writer w = new Writer();
        // Byte 1 set to 1 is same-screen.
        w.u8(1).u8(1).u16(sequence).u32(0);
        w.u32(0);                          /* child = None */
        w.u16(0).u16(0);                   /* x, y en destino */
        w.zeros(16);
        out.write(w.toBytes());
    }

    private void getInputFocus(Reader r) throws IOException {
        Writer w = new Writer();
        w.u8(1).u8(0).u16(sequence).u32(0);
        // Focus 1 with revert-to 0 in byte 1.
        w.u32(1);                          /* PointerRoot como foco */
        w.zeros(20);
        out.write(w.toBytes());
    }

    private void queryKeymap(Reader r) throws IOException {
        /* Devuelve 32 bytes vacios (sin teclas presionadas). */
        Writer w = new Writer();
        // Length 2 words: 24 zero bytes after the 8-byte header plus 8 more form the 32-byte key
        // vector, 40 bytes in all.
        w.u8(1).u8(0).u16(sequence).u32(2); /* 8 bytes */
        w.zeros(24);
        w.zeros(8);                        /* resto del mapa */
        out.write(w.toBytes());
    }

    /* ----------------------------------------------------------- fuentes */

    private void openFont(Reader r) throws IOException {
        int fid = (int) r.u32(4);
        // Only records the ID so that CloseFont and close() can free it; no font object is made.
        registerOwned(fid);
        /* Sin respuesta. */
    }

    private void queryFont(Reader r) throws IOException {
        Writer w = new Writer();
        // 7 extra words, all zero: zero bounds, zero font properties and zero char infos, 60 bytes
        // in total.
        w.u8(1).u8(0).u16(sequence).u32(7); /* 28 bytes restantes */
        w.zeros(24);
        w.zeros(28);
        out.write(w.toBytes());
    }

    private void queryTextExtents(Reader r) throws IOException {
        Writer w = new Writer();
        // All-zero extents, whatever text was sent.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.zeros(24);
        out.write(w.toBytes());
    }

    private void listFonts(Reader r) throws IOException {
        Writer w = new Writer();
        // Zero names in the list.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(0).zeros(22);
        out.write(w.toBytes());
    }

    private void listFontsWithInfo(Reader r) throws IOException {
        /* Termina con una entrada vacia (nombre de 0 bytes). */
        Writer w = new Writer();
        // A zero-length name marks the end of the reply series, so the client receives no fonts at
        // all.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(0).zeros(22);
        out.write(w.toBytes());
    }

    private void getFontPath(Reader r) throws IOException {
        Writer w = new Writer();
        // An empty font path.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(0).zeros(22);
        out.write(w.toBytes());
    }

    /* --------------------------------------------------- pixmaps y gcs */

    private void createPixmap(Reader r) throws IOException {
        // Depth at 1, ID at 4 and size at 12 and 14; the drawable at 8 is not read.
        int depth = r.u8(1);
        int pid = (int) r.u32(4);
        int w = r.u16(12), h = r.u16(14);
        // Stored in the server so drawing and copying can find its pixels by ID.
        server.put(pid, new XPixmap(pid, w, h, depth));
        registerOwned(pid);
    }

    private void createGc(Reader r) throws IOException {
        int gid = (int) r.u32(4);
        // The drawable at 8 is not read; the mask is at 12 and values start at 16.
        int mask = (int) r.u32(12);
        XGC gc = new XGC(gid);
        server.put(gid, gc);
        registerOwned(gid);
        applyGcValues(gc, mask, r, 16);
    }

    private void changeGc(Reader r) throws IOException {
        int gid = (int) r.u32(4);
        int mask = (int) r.u32(8);
        XGC gc = server.gc(gid);
        // An unknown GC is ignored with no reply.
        if (gc == null) return;
        applyGcValues(gc, mask, r, 12);
    }

    private void copyGc(Reader r) throws IOException {
        int src = (int) r.u32(4);
        int dst = (int) r.u32(8);
        int mask = (int) r.u32(12);
        XGC s = server.gc(src);
        XGC d = server.gc(dst);
        if (s == null || d == null) return;
        // Only these ten bits copy anything; other bits in the mask are ignored.
        if ((mask & 0x00000001) != 0) d.function = s.function;
        if ((mask & 0x00000002) != 0) d.planeMask = s.planeMask;
        if ((mask & 0x00000004) != 0) d.foreground = s.foreground;
        if ((mask & 0x00000008) != 0) d.background = s.background;
        if ((mask & 0x00000010) != 0) d.lineWidth = s.lineWidth;
        if ((mask & 0x00000020) != 0) d.lineStyle = s.lineStyle;
        if ((mask & 0x00000100) != 0) d.fillStyle = s.fillStyle;
        if ((mask & 0x00004000) != 0) d.font = s.font;
        if ((mask & 0x00008000) != 0) d.subwindowMode = s.subwindowMode;
        if ((mask & 0x00010000) != 0) d.graphicsExposures = s.graphicsExposures;
    }

    /** Aplica los valores de un CreateGC/ChangeGC segun su mascara. */
    private void applyGcValues(XGC gc, int mask, Reader r, int start) {
        int off = start;
        // Same slot rule as applyWindowValues: ignored attributes still advance off so that later
        // values line up.
        if ((mask & 0x00000001) != 0) { gc.function = r.u8(off); off += 4; }
        if ((mask & 0x00000002) != 0) { gc.planeMask = (int) r.u32(off); off += 4; }
        // Colours keep the low 24 bits with alpha forced opaque, e.g. 0x0000FF becomes 0xFF0000FF.
        if ((mask & 0x00000004) != 0) { gc.foreground = (int) r.u32(off) & 0xFFFFFF | 0xFF000000; off += 4; }
        if ((mask & 0x00000008) != 0) { gc.background = (int) r.u32(off) & 0xFFFFFF | 0xFF000000; off += 4; }
        if ((mask & 0x00000010) != 0) { gc.lineWidth = r.u16(off); off += 4; }
        if ((mask & 0x00000020) != 0) { gc.lineStyle = r.u8(off); off += 4; }
        if ((mask & 0x00000040) != 0) { /* cap-style ignorado */ off += 4; }
        if ((mask & 0x00000080) != 0) { /* join-style ignorado */ off += 4; }
        if ((mask & 0x00000100) != 0) { gc.fillStyle = r.u8(off); off += 4; }
        if ((mask & 0x00000200) != 0) { /* fill-rule ignorado */ off += 4; }
        if ((mask & 0x00000400) != 0) { /* tile ignorado */ off += 4; }
        if ((mask & 0x00000800) != 0) { /* stipple ignorado */ off += 4; }
        if ((mask & 0x00001000) != 0) { /* ts-x-origin ignorado */ off += 4; }
        if ((mask & 0x00002000) != 0) { /* ts-y-origin ignorado */ off += 4; }
        if ((mask & 0x00004000) != 0) { gc.font = (int) r.u32(off); off += 4; }
        if ((mask & 0x00008000) != 0) { gc.subwindowMode = r.u8(off); off += 4; }
        // The last bit read; clip and dash bits above it are not read.
        if ((mask & 0x00010000) != 0) { gc.graphicsExposures = r.u8(off); }
    }

    /* ----------------------------------------------------------- dibujo */

    private void clearArea(Reader r) throws IOException {
        int wid = (int) r.u32(4);
        XWindow win = server.window(wid);
        if (win == null) return;
        // The exposures flag at byte 1 is not read, so no Expose event follows.
        int x = r.i16(8), y = r.i16(10), w = r.u16(12), h = r.u16(14);
        // A zero width or height runs to the window edge: x = 30 in a 100-wide window gives w =
        // 70.
        if (w == 0) w = win.width - x;
        if (h == 0) h = win.height - y;
        // Paints backgroundPixel even when the background is unset; fillRect clips to the window.
        fillRect(win, win.backgroundPixel, x, y, w, h);
        server.damage();
    }

    private void copyArea(Reader r) throws IOException {
        int src = (int) r.u32(4);
        int dst = (int) r.u32(8);
        /* gc en r.u32(12), se ignora */
        int sx = r.i16(16), sy = r.i16(18), dx = r.i16(20), dy = r.i16(22);
        // Coordinates and size follow the GC at 12, which is not read.
        int w = r.u16(24), h = r.u16(26);
        XDrawable s = server.drawable(src);
        XDrawable d = server.drawable(dst);
        if (s == null || d == null) return;
        // Within one drawable the copy goes through a temporary buffer, so overlapping source and
        // destination copy correctly, as in scrolling.
        if (s == d) {
            copyWithin(d, sx, sy, w, h, dx, dy);
        } else {
            // Between drawables the pixels copy one by one. Source pixels outside s read as 0,
            // destinations outside d are dropped, and depths are not compared.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    setPixel(d, dx + x, dy + y, getPixel(s, sx + x, sy + y));
        }
        server.damage();
    }

    private void polyPoint(Reader r) throws IOException {
        int dst = (int) r.u32(4);
        int gcId = (int) r.u32(8);
        XDrawable d = server.drawable(dst);
        XGC gc = server.gc(gcId);
        if (d == null || gc == null) return;
        // Each point is 4 bytes after the 12-byte header. The coordinate-mode byte is not read, so
        // all points are absolute, and Math.max keeps a negative count from looping.
        int n = (r.b.length - 12) / 4;
        for (int i = 0; i < Math.max(0, n); i++) {
            int px = r.i16(12 + i * 4);
            int py = r.i16(12 + i * 4 + 2);
            // Only the GC foreground is used; setPixel clips.
            setPixel(d, px, py, gc.foreground);
        }
        server.damage();
    }

    private void polyLine(Reader r) throws IOException {
        int dst = (int) r.u32(4);
        int gcId = (int) r.u32(8);
        XDrawable d = server.drawable(dst);
        XGC gc = server.gc(gcId);
        if (d == null || gc == null) return;
        int n = (r.b.length - 12) / 4;
        // Opcode 66 is PolySegment.
        boolean segments = r.u8(0) == 66;
        int prevX = 0, prevY = 0;
        for (int i = 0; i < Math.max(0, n); i++) {
            int px = r.i16(12 + i * 4);
            int py = r.i16(12 + i * 4 + 2);
            // PolyLine joins each point to the one before it, while PolySegment draws only at odd
            // indices, pairing points 0–1 and 2–3. Four points give 3 lines as a polyline and 2 as
            // segments.
            if (segments ? i % 2 == 1 : i > 0) drawLine(d, prevX, prevY, px, py, gc.foreground);
            prevX = px; prevY = py;
        }
        server.damage();
    }

    private void polyRectangle(Reader r) throws IOException {
        int dst = (int) r.u32(4);
        int gcId = (int) r.u32(8);
        XDrawable d = server.drawable(dst);
        XGC gc = server.gc(gcId);
        if (d == null || gc == null) return;
        int n = (r.b.length - 12) / 8;
        for (int i = 0; i < Math.max(0, n); i++) {
            int x = r.i16(12 + i * 8);
            int y = r.i16(12 + i * 8 + 2);
            int w = r.u16(12 + i * 8 + 4);
            int h = r.u16(12 + i * 8 + 6);
            /* contorno: 4 lineas */
            drawLine(d, x, y, x + w, y, gc.foreground);
            drawLine(d, x, y + h, x + w, y + h, gc.foreground);
            drawLine(d, x, y, x, y + h, gc.foreground);
            drawLine(d, x + w, y, x + w, y + h, gc.foreground);
        }
        server.damage();
    }

    private void polyFillRectangle(Reader r) throws IOException {
        int dst = (int) r.u32(4);
        int gcId = (int) r.u32(8);
        XDrawable d = server.drawable(dst);
        XGC gc = server.gc(gcId);
        if (d == null || gc == null) return;
        int n = (r.b.length - 12) / 8;
        for (int i = 0; i < Math.max(0, n); i++) {
            int x = r.i16(12 + i * 8);
            int y = r.i16(12 + i * 8 + 2);
            int w = r.u16(12 + i * 8 + 4);
            int h = r.u16(12 + i * 8 + 6);
            // Fills exactly w by h pixels, clipped to the drawable.
            fillRect(d, gc.foreground, x, y, w, h);
        }
        server.damage();
    }

    private void putImage(Reader r) throws IOException {
        int drawable = (int) r.u32(4);
        /* gc en r.u32(8), ignorado */
        int w = r.u16(12), h = r.u16(14);
        int dx = r.i16(16), dy = r.i16(18);
        /* left_pad en r.u8(20), ignorado */
        int depth = r.u8(21);
        // Format sits in the data byte at 1.
        int format = r.u8(1);   /* 0=Bitmap 1=XYPixmap 2=ZPixmap */
        XDrawable target = server.drawable(drawable);
        // A drawable without a pixel array is skipped without damage.
        if (target == null || target.pixels == null) return;
        /* Diagnostico: confirmar que el motor efectivamente dibuja. */
        if (imageFrames < 3) {
            // Only the first 3 images per connection are logged.
            imageFrames++;
            EngineLog.append("X imagen dibujada " + w + "x" + h
                    + " en 0x" + Integer.toHexString(drawable)
                    + " (formato " + format + ").");
        }

        // Only ZPixmap is painted; Bitmap and XYPixmap requests still trigger damage but draw
        // nothing.
        if (format == 2) {                /* Z pixmap */
            // Depth 1 is one bit per pixel, and every other depth is read as 32 bits, matching the
            // pixmap formats sent at setup.
            int bpp = depth == 1 ? 1 : 32;
            // Rows pad to 32 bits: width 10 gives 40 bytes per row at 32 bpp and 4 bytes at 1 bpp.
            int rowBytes = ((bpp * w + 31) / 32) * 4;   /* con padding a 32 bits */
            // Image data starts right after the 24-byte fixed part.
            int dataBase = 24;             /* parte fija de la peticion */
            for (int row = 0; row < h; row++) {
                int ty = dy + row;
                // Rows and columns outside the target are skipped, so the image clips to the
                // drawable.
                if (ty < 0 || ty >= target.height) continue;
                int rowOff = dataBase + row * rowBytes;
                for (int col = 0; col < w; col++) {
                    int tx = dx + col;
                    if (tx < 0 || tx >= target.width) continue;
                    int color;
                    if (depth == 1) {
                        int byteIdx = rowOff + (col >> 3);
                        // Bits run LSB-first within each byte: column 9 is bit 1 of the row's
                        // second byte. Set bits become opaque white and clear bits opaque black.
                        boolean bit = (readByteAt(r, byteIdx) >> (col & 7) & 1) != 0;
                        color = bit ? 0xFFFFFFFF : 0xFF000000;
                    } else {
                        int off = rowOff + col * 4;
                        // Read in the connection's byte order, with alpha forced opaque.
                        int rgb = readPixel32(r, off);
                        color = (rgb & 0xFFFFFF) | 0xFF000000;
                    }
                    target.pixels[ty * target.width + tx] = color;
                }
            }
        }
        server.damage();
    }

    private void getImage(Reader r) throws IOException {
        int drawable = (int) r.u32(4);
        // The format byte and plane mask are not read; the reply is always ZPixmap-style.
        int x = r.i16(8), y = r.i16(10), w = r.u16(12), h = r.u16(14);
        XDrawable src = server.drawable(drawable);
        /* Se devuelve la profundidad real del drawable: 1 bit por pixel para
         * profundidad 1, 32 bits para el resto. */
        int imgDepth = src == null ? 24 : src.depth;
        int bpp = (imgDepth == 1) ? 1 : 32;
        // Rows pad to 32 bits: width 3 gives 12 bytes per row at 32 bpp and 4 bytes at 1 bpp.
        int rowBytes = ((bpp * w + 31) / 32) * 4;
        int totalLen = rowBytes * h;
        int len32 = totalLen / 4;
        int visualId = (src instanceof XWindow) ? ((XWindow) src).visualId
                                                : 0x21;
        // An unknown drawable reads as 0 everywhere through getPixel, so its image is all zero.
        byte[] data = new byte[totalLen];
        for (int row = 0; row < h; row++) {
            int rowOff = row * rowBytes;
            for (int col = 0; col < w; col++) {
                int c = getPixel(src, x + col, y + row);
                // A 1-bit pixel is set when its RGB part is nonzero, ignoring alpha.
                if (bpp == 1) {
                    /* 1 bit por pixel, bit 0 = el menos significativo. */
                    if ((c & 0xFFFFFF) != 0)
                        data[rowOff + (col >> 3)] |= (byte) (1 << (col & 7));
                } else {
                    int off = rowOff + col * 4;
                    // B, G, R, A order is the little-endian form of the ARGB int, matching the LSB
                    // image order sent at setup.
                    data[off]     = (byte) (c & 0xFF);           /* B */
                    data[off + 1] = (byte) ((c >> 8) & 0xFF);    /* G */
                    data[off + 2] = (byte) ((c >> 16) & 0xFF);   /* R */
                    data[off + 3] = (byte) ((c >> 24) & 0xFF);   /* A */
                }
            }
        }
        Writer wr = new Writer();
        // Depth in byte 1. len32 is exact because every row is a multiple of 4 bytes.
        wr.u8(1).u8(imgDepth).u16(sequence).u32(len32);
        wr.u32(visualId);
        wr.zeros(20);
        wr.bytes(data);
        out.write(wr.toBytes());
    }

    /** Lee un entero de 32 bits LSB o MSB segun el byte-order de la conexion. */
    private int readPixel32(Reader r, int off) {
        int b0 = r.u8(off), b1 = r.u8(off + 1), b2 = r.u8(off + 2), b3 = r.u8(off + 3);
        // LSB-first bytes 11 22 33 44 give 0x44332211; MSB-first gives 0x11223344.
        return bigEndian ? (b3 | b2 << 8 | b1 << 16 | b0 << 24)
                         : (b0 | b1 << 8 | b2 << 16 | b3 << 24);
    }

    private int readByteAt(Reader r, int off) { return r.u8(off); }

    /* --------------------------- peticiones mas comunes (stubs honestos) */

    private void listInstalledColormaps(Reader r) throws IOException {
        Writer w = new Writer();
        // Always the single colormap 0x20 announced at setup; the window argument is not read.
        w.u8(1).u8(0).u16(sequence).u32(1);  /* 1 word */
        w.u16(1).zeros(22);                  /* un colormap */
        w.u32(0x20);                         /* XID de nuestro cmap */
        out.write(w.toBytes());
    }

    private void allocColor(Reader r) throws IOException {
        // Channels are at 8, 10 and 12; the colormap at 4 is not read.
        int red = r.u16(8);
        int green = r.u16(10);
        int blue = r.u16(12);
        Writer w = new Writer();
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(red).u16(green).u16(blue);
        w.u16(0);             /* pad */
        // The pixel takes the top 8 bits of each 16-bit channel: red 0xFFFF, green 0x8000 and blue
        // 0 give 0xFF8000. The requested values are echoed as the exact colour.
        w.u32((green >> 8) << 8 | ((red >> 8) << 16) | (blue >> 8));
        w.zeros(12);
        out.write(w.toBytes());
    }

    private void allocNamedColor(Reader r) throws IOException {
        /* TrueColor: sin tabla de nombres, devolvemos pixel 0. */
        Writer w = new Writer();
        // Pixel 0 and zero colour fields, whatever name is asked for.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u32(0);                             /* pixel */
        w.zeros(20);
        out.write(w.toBytes());
    }

    private void allocColorCells(Reader r) throws IOException {
        /* Sin colormap privado: devolver pixeles del 0 en adelante como stub. */
        int colors = r.u16(8);
        Writer w = new Writer();
        // The length is one word per pixel: 3 colours give 3 words holding pixels 0, 1 and 2. The
        // planes count at 10 is not read.
        w.u8(1).u8(0).u16(sequence).u32((colors * 4 + 3) / 4);
        w.u16(colors).u16(0);    /* cantidad de pixeles y de mascaras */
        w.zeros(20);
        /* Pixeles 0..colors-1, sin mascaras de planos. */
        for (int i = 0; i < colors; i++) w.u32(i);
        out.write(w.toBytes());
    }

    private void allocColorPlanes(Reader r) throws IOException {
        /* Devolver pixeles sin planes extra. */
        Writer w = new Writer();
        // No pixels and zero masks.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u32(0);
        w.u16(0).u16(0);
        w.zeros(16);
        out.write(w.toBytes());
    }

    private void queryColors(Reader r) throws IOException {
        /* Cuatro palabras de 16 bits por color. Devolver lo pedido tal cual,
         * RGB en 8 bits expandido a 16. */
        int n = (r.b.length - 8) / 4;              /* pixeles tras cmap */
        Writer w = new Writer();
        // Pixels follow the 8-byte header, and each result is 8 bytes, hence n × 2 words.
        w.u8(1).u8(0).u16(sequence).u32(n * 2);
        w.u16(n).zeros(22);
        for (int i = 0; i < n; i++) {
            int pixel = (int) r.u32(8 + i * 4);
            // Multiplying by 257 widens 8 bits to 16: 0xFF becomes 0xFFFF and 0x80 becomes 0x8080.
            w.u16(((pixel >> 16) & 0xFF) * 257);   /* red */
            w.u16(((pixel >> 8) & 0xFF) * 257);    /* green */
            w.u16((pixel & 0xFF) * 257);           /* blue */
            w.u16(0);                              /* unused */
        }
        out.write(w.toBytes());
    }

    private void lookupColor(Reader r) throws IOException {
        /* Nombre -> color: sin tabla de nombres, devolver 0 para que la app
         * siga sin romper. */
        Writer w = new Writer();
        // All colour fields are zero.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(0).u16(0).u16(0);  /* exact rgb */
        w.u16(0).u16(0).u16(0);  /* visual rgb */
        w.zeros(12);
        out.write(w.toBytes());
    }

    private void queryBestSize(Reader r) throws IOException {
        /* XQueryBestSize: tamaño optimo = el pedido (sin limitaciones). */
        int width = r.u16(8);
        int height = r.u16(10);
        Writer w = new Writer();
        // The class byte at 1 is not read; the requested size is echoed back.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(width).u16(height);  /* eco del tamaño pedido */
        w.zeros(20);
        out.write(w.toBytes());
    }

    private void queryExtension(Reader r, byte[] req) throws IOException {
        // Name length at 4 and name bytes from 8.
        int nameLen = r.u16(4);
        String name = new String(read(r, 8, nameLen), "ISO-8859-1");
        Integer major = extensions.get(name);
        Writer w = new Writer();
        w.u8(1).u8(0).u16(sequence).u32(0);
        // An absent name gets all zeros. A present one gets its major opcode, and first-event and
        // first-error are both 128 for every extension.
        w.u8(major == null ? 0 : 1);                 /* present */
        w.u8(major == null ? 0 : major.intValue());  /* major-opcode */
        w.u8(major == null ? 0 : 128);               /* first-event */
        w.u8(major == null ? 0 : 128);               /* first-error */
        w.zeros(20);
        out.write(w.toBytes());
    }

    private void listExtensions(Reader r) throws IOException {
        // With the six names, the name bytes are 12+7+5+6+5+6 = 41, plus 6 length bytes = 47, so
        // the reply reports 12 words and pad() adds 1 byte.
        int n = extensions.size();
        /* Cada entrada: 1 byte de long + n bytes de nombre; la lista entera
         * va padded a 4. */
        Writer w = new Writer();
        byte[][] names = new byte[n][];
        int i = 0;
        int bytes = 0;
        // HashMap order, so the names come in no fixed order.
        for (String k : extensions.keySet()) {
            names[i] = k.getBytes("ISO-8859-1");
            bytes += 1 + names[i].length;
            i++;
        }
        // Byte 1 carries the name count.
        w.u8(1).u8(n).u16(sequence).u32((bytes + 3) / 4);   /* num_strings en byte desnudo */
        w.zeros(24);
        for (byte[] nm : names) {
            w.u8(nm.length).bytes(nm);
        }
        w.pad();
        out.write(w.toBytes());
    }

    /* ----------------------------------------- implementaciones de extensiones */

    /** Despacho a la implementación de una extensión por su código menor. */
    private void dispatchExtension(int major, Reader r) throws IOException {
        // A major that setup did not assign is ignored.
        String name = extByOpcode.get(major);
        if (name == null) return;                     /* extension no registrada */
        int minor = r.u8(1);                            /* codigo menor */
        // The minor code in byte 1 picks the operation inside the chosen handler.
        if ("BIG-REQUESTS".equals(name)) {
            bigRequests(minor);
        } else if ("MIT-SHM".equals(name)) {
            shm(minor, r);
        } else if ("RANDR".equals(name)) {
            randr(minor, r);
        } else if ("RENDER".equals(name)) {
            render(minor, r);
        } else if ("XFIXES".equals(name)) {
            xfixes(minor, r);
        } else if ("SHAPE".equals(name)) {
            shape(minor, r);
        } else if ("XC-MISC".equals(name)) {
            xcmisc(minor, r);
        } else if ("XFree86-VidModeExtension".equals(name)) {
            vidmode(minor, r);
        } else if ("XInputExtension".equals(name)) {
            xinput(minor, r);
        }
    }

    /** BigRequests: anuncia la longitud maxima de peticion. */
    private void bigRequests(int minor) throws IOException {
        // Minor 0 is the enable request, and the maximum it replies with, 0x3FFFFF words, is the
        // same cap readRequest enforces. Other minor codes get nothing.
        if (minor == 0) {
            Writer w = new Writer();
            w.u8(1).u8(0).u16(sequence).u32(0);
            w.u32(MAX_REQUEST_WORDS);              /* maximum-request-length (~16MB) */
            w.zeros(20);
            out.write(w.toBytes());
        }
    }

    /** MIT-SHM: QueryVersion y ShmPutImage (dibujada como PutImage normal). */
    private void shm(int minor, Reader r) throws IOException {
        // QueryVersion replies 1.2 with the shared-pixmaps byte set.
        if (minor == 0) {
            /* QueryVersion */
            Writer w = new Writer();
            w.u8(1).u8(1 /* shared_pixmaps = True */).u16(sequence).u32(0);
            w.u16(1).u16(2);  /* major/minor */
            w.u16(0); /* uid */
            w.u16(0); /* gid */
            w.u8(0);  /* pixmap_format */
            w.zeros(15);
            out.write(w.toBytes());
        } else if (minor == 3) {      /* ShmPutImage */
            // Passes the request to putImage, which reads the core PutImage field offsets.
            putImage(r);
        }
    }

    /** RANDR: pragmatica: anunciar una sola pantalla con la resolucion actual. */
    private void randr(int minor, Reader r) throws IOException {
        // Minor codes not listed get no reply.
        switch (minor) {
            case 0: {  /* QueryVersion */
                Writer w = new Writer();
                // Version 1.6.
                w.u8(1).u8(0).u16(sequence).u32(0);
                w.u32(1);  /* major */
                w.u32(6);  /* minor */
                w.zeros(16);
                out.write(w.toBytes());
                break;
            }
            case 5: {  /* GetScreenInfo */
                // The reply carries 320 and 240 followed by the current screen size.
                Writer w = new Writer();
                w.u8(1).u8(0).u16(sequence).u32(0);
                w.u16(320);
                w.u16(240);
                w.u16(server.width());
                w.u16(server.height());
                w.zeros(16);
                out.write(w.toBytes());
                break;
            }
            case 8:    /* GetScreenResources */
            // 8 and 20 share one reply with every count zero.
            case 20: {
                Writer w = new Writer();
                w.u8(1).u8(0).u16(sequence).u32(0);
                w.u32(0);
                w.u16(0).u16(0);
                w.u16(0).u16(0);
                w.zeros(12);
                out.write(w.toBytes());
                break;
            }
            case 9: {  /* GetOutputInfo: sin salida real */
                Writer w = new Writer();
                // No modes, and crtc 0.
                w.u8(1).u8(0).u16(sequence).u32(0);
                w.u32(0);  /* timestamp */
                w.u32(0);  /* crtc */
                w.u8(0);
                w.u8(0);   /* subpixel-order */
                w.u16(0);  /* 0 modes */
                w.zeros(8);
                out.write(w.toBytes());
                break;
            }
            case 21: {
                // Origin 0,0 and the current screen size, with the other fields fixed.
                Writer w = new Writer();
                w.u8(1).u8(0).u16(sequence).u32(0);
                w.u32(0);
                w.i16(0).i16(0);
                w.u16(server.width()).u16(server.height());
                w.u16(0);
                w.u16(0);
                w.u16(0);
                w.u16(65535);
                w.u16(1);
                w.zeros(10);
                w.u32(0);
                out.write(w.toBytes());
                break;
            }
            case 42: {
                Writer w = new Writer();
                w.u8(1).u8(0).u16(sequence).u32(0);
                w.u32(0);
                w.zeros(20);
                out.write(w.toBytes());
                break;
            }
            case 44: {
                Writer w = new Writer();
                // Declares one extra word of length and carries the current screen size.
                w.u8(1).u8(0).u16(sequence).u32(1);
                w.u32(0);
                w.u32(1);
                w.u32(0);
                w.zeros(12);
                w.u32(1);
                w.i16(0).i16(0);
                w.u16(server.width()).u16(server.height());
                w.u32(0);
                out.write(w.toBytes());
                break;
            }
            default:
                break;
        }
    }

    /** RENDER: version y una lista minima de formatos. */
    private void render(int minor, Reader r) throws IOException {
        switch (minor) {
            // Version 0.11.
            case 0: {  /* QueryVersion */
                Writer w = new Writer();
                w.u8(1).u8(0).u16(sequence).u32(0);
                w.u32(0).u32(11);  /* major=0, minor=11 */
                w.zeros(16);
                out.write(w.toBytes());
                break;
            }
            case 1: {  /* QueryPictFormats */
                Writer w = new Writer();
                // One format with id 1; every other list is declared empty.
                w.u8(1).u8(0).u16(sequence).u32(1);
                w.u32(1);   /* num formats */
                w.u32(0);   /* num screens */
                w.u32(0);   /* num depths */
                w.u32(0);   /* num visuals */
                w.u32(0);   /* num subpixel */
                w.zeros(4);
                /* formato 1 */
                w.u32(1);
                w.u8(1).u8(1);
                w.u16(255).u16(255).u16(255).u16(255);
                w.u32(0xFF0000).u32(0x00FF00).u32(0x0000FF);
                w.u8(0).u8(0).u8(24).u8(0);
                w.zeros(4);
                out.write(w.toBytes());
                break;
            }
            // Other minor codes get no reply.
            default:
                /* stubs sin respuesta. */
                break;
        }
    }

    /** XFIXES: stubs minimos, suficientes para que Xlib no aborte. */
    private void xfixes(int minor, Reader r) throws IOException {
        // Version 4.0 for minor 0; others get no reply.
        if (minor == 0) {  /* QueryVersion */
            Writer w = new Writer();
            w.u8(1).u8(0).u16(sequence).u32(0);
            w.u32(4).u32(0);  /* major=4, minor=0 */
            w.zeros(16);
            out.write(w.toBytes());
        }
    }

    /** SHAPE: igual que arriba, devolver version 1.1. */
    private void shape(int minor, Reader r) throws IOException {
        // Version 1.1 for minor 0; others get no reply.
        if (minor == 0) {  /* QueryVersion */
            Writer w = new Writer();
            w.u8(1).u8(0).u16(sequence).u32(0);
            w.u16(1).u16(1);
            w.zeros(20);
            out.write(w.toBytes());
        }
    }

    /** XC-MISC: version y rango de XIDs libres. */
    private void xcmisc(int minor, Reader r) throws IOException {
        // Version 1.1.
        if (minor == 0) {  /* QueryVersion */
            Writer w = new Writer();
            w.u8(1).u8(0).u16(sequence).u32(0);
            w.u16(1).u16(1);  /* major, minor */
            w.u32(0);
            w.zeros(16);
            out.write(w.toBytes());
        } else if (minor == 1) {  /* GetXIDRange */
            // Offers the range starting at idBase with 0x1FFFF IDs, a part of the 0xFFFFFF range
            // from setup.
            Writer w = new Writer();
            w.u8(1).u8(0).u16(sequence).u32(0);
            w.u32(idBase);      /* start_id */
            w.u32(0x1FFFF);     /* count */
            w.zeros(16);
            out.write(w.toBytes());
        }
    }

    /** VidMode: por si alguna app lo pide, version 2.2. */
    private void vidmode(int minor, Reader r) throws IOException {
        // Version 2.2 for minor 0; others get no reply.
        if (minor == 0) {  /* QueryVersion */
            Writer w = new Writer();
            w.u8(1).u8(0).u16(sequence).u32(0);
            w.u16(2).u16(2);
            w.zeros(20);
            out.write(w.toBytes());
        }
    }

    /** XInputExtension: solo la consulta de version. */
    private void xinput(int minor, Reader r) throws IOException {
        // Answers only minor 47, with version 2.4.
        if (minor == 47) {  /* XIQueryVersion */
            Writer w = new Writer();
            w.u8(1).u8(0).u16(sequence).u32(0);
            w.u16(2);  /* major */
            w.u16(4);  /* minor */
            w.zeros(20);
            out.write(w.toBytes());
        }
    }

    /* mas peticiones de uso general */
    private void getKeyboardMapping(Reader r) throws IOException {
        // First keycode at 4 and count at 5.
        int first = r.u8(4);          /* primera keycode, ignorada */
        int n = r.u8(5);              /* cuantas keycodes pedir */
        int keysymsPerKey = 26;        /* nro posiciones por keycode */
        int total = n * keysymsPerKey;
        // (total*4+3)/4 is just total, one word per keysym: 248 keycodes × 26 give 6448 words.
        int len32 = (total * 4 + 3) / 4;
        Writer w = new Writer();
        // Keysyms per keycode go in byte 1.
        w.u8(1).u8(keysymsPerKey).u16(sequence).u32(len32);
        w.zeros(24);
        /* keysyms todos a NoSymbol = 0. */
        for (int i = 0; i < total; i++) w.u32(0);
        out.write(w.toBytes());
    }

    private void getKeyboardControl(Reader r) throws IOException {
        Writer w = new Writer();
        // Global auto-repeat in byte 1 is 1. The 8 extra words are 4+4+16 bytes of fields and
        // padding plus the 32-byte auto-repeat vector, 64 bytes in all.
        w.u8(1).u8(1).u16(sequence).u32(8);
        w.u32(0);
        w.u8(0);
        w.u8(0);
        w.u8(0);
        w.u8(0);
        w.zeros(16);       /* padding */
        w.zeros(32);       /* auto-repeats: 32 bytes */
        out.write(w.toBytes());
    }

    private void getPointerControl(Reader r) throws IOException {
        Writer w = new Writer();
        // Acceleration 2/1 with threshold 4.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(2);          /* numerador de aceleracion */
        w.u16(1);          /* denominador */
        w.u16(4);          /* umbral */
        w.zeros(18);
        out.write(w.toBytes());
    }

    private void getScreenSaver(Reader r) throws IOException {
        Writer w = new Writer();
        // 600 seconds for both timeout and interval.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(600);         /* timeout (10 min) */
        w.u16(600);         /* interval */
        w.u8(0);            /* prefer-blanking */
        w.u8(1);            /* allow-exposures */
        w.zeros(18);
        out.write(w.toBytes());
    }

    private void listHosts(Reader r) throws IOException {
        Writer w = new Writer();
        // Mode 0 in byte 1 and zero hosts.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.u16(0).u8(0);   /* numHosts */
        w.zeros(21);
        out.write(w.toBytes());
    }

    private void getPointerMapping(Reader r) throws IOException {
        /* Mapeo identidad de 3 botones. */
        Writer w = new Writer();
        // Map length 3 in byte 1 and one extra word: three button bytes plus one pad byte.
        w.u8(1).u8(3).u16(sequence).u32(1);
        w.zeros(24);
        w.u8(1).u8(2).u8(3).u8(0);  /* botones 1,2,3, mas 1 byte de padding */
        out.write(w.toBytes());
    }

    private void getModifierMapping(Reader r) throws IOException {
        Writer w = new Writer();
        // 2 keycodes × 8 modifiers = 16 bytes, all 0, so no key acts as a modifier.
        w.u8(1).u8(2).u16(sequence).u32(4);  /* 2 keycodes por modificador: 16 bytes */
        w.zeros(24);
        /* 16 bytes de codigos modificadores (cada uno 0). */
        w.zeros(16);
        out.write(w.toBytes());
    }

    /** Responde una peticion sin datos: estado 0 (Success) y secuencia. */
    private void simpleSuccess(Reader r) throws IOException {
        Writer w = new Writer();
        // Byte 1 holds the status, 0 here, for the set-mapping requests routed to this method.
        w.u8(1).u8(0).u16(sequence).u32(0);
        w.zeros(24);
        out.write(w.toBytes());
    }

    /* --------------------------------------------------------------- eventos */

    /**
     * Envia un evento de estructura (MapNotify/UnmapNotify) si la ventana
     * lo pidio.
     */
    private void sendEvent(XWindow win, int type, int wid, int detail) {
        // Bit 17 is StructureNotify, and without it nothing is sent. Events go only to this
        // connection.
        if (win == null || (win.eventMask & (1 << 17)) == 0) return; /* StructureNotify */
        try {
            Writer w = new Writer();
            // The high bit marks the event as sent rather than server-generated.
            w.u8(type | 0x80);                 /* bit de evento sintetico */
            w.u8(detail);
            w.u16(sequence);
            w.u32(wid);                        /* event */
            w.u32(wid);                        /* window */
            w.zeros(20);
            // The event is 32 bytes. A write failure is swallowed so that the calling handler
            // carries on.
            out.write(w.toBytes());
        } catch (IOException ignored) { }
    }

    /** ConfigureNotify: lo que el cliente espera tras map/resize. */
    private void sendConfigure(XWindow win) {
        // Same StructureNotify check as sendEvent.
        if (win == null || (win.eventMask & (1 << 17)) == 0) return;
        try {
            Writer w = new Writer();
            w.u8(22 | 0x80);                   /* ConfigureNotify, bit sintetico */
            w.u8(0);
            w.u16(sequence);
            w.u32(win.id);                     /* event */
            w.u32(win.id);                     /* window */
            w.u32(0);                          /* above-sibling = None */
            // Current geometry after map or configure has changed it.
            w.i16(win.x).i16(win.y);
            w.u16(win.width).u16(win.height);
            w.u16(win.borderWidth);
            // Reports False regardless of win.overrideRedirect.
            w.u8(0);                           /* override-redirect = False */
            w.zeros(5);
            out.write(w.toBytes());
        } catch (IOException ignored) { }
    }

    /* ------------------------------------------------------ primitivas pixel */

    private void setPixel(XDrawable d, int x, int y, int color) {
        // Null drawables and missing pixel arrays are skipped.
        if (d == null || d.pixels == null) return;
        if (x < 0 || y < 0 || x >= d.width || y >= d.height) return;
        // Pixels are row-major: index y × width + x.
        d.pixels[y * d.width + x] = color;
    }

    private int getPixel(XDrawable d, int x, int y) {
        if (d == null || d.pixels == null) return 0;
        // Out-of-range reads return 0, which is transparent black.
        if (x < 0 || y < 0 || x >= d.width || y >= d.height) return 0;
        return d.pixels[y * d.width + x];
    }

    private void fillRect(XDrawable d, int color, int x, int y, int w, int h) {
        if (d == null || d.pixels == null) return;
        // Clips per pixel, so negative or oversize rectangles paint only their visible part; a
        // zero width or height paints nothing.
        for (int j = y; j < y + h; j++) {
            if (j < 0 || j >= d.height) continue;
            for (int i = x; i < x + w; i++) {
                if (i < 0 || i >= d.width) continue;
                d.pixels[j * d.width + i] = color;
            }
        }
    }

    /** CopyArea dentro de un mismo drawable: copia con buffer intermedio. */
    private void copyWithin(XDrawable d, int sx, int sy, int w, int h, int dx, int dy) {
        // Reads the whole source block into tmp before writing, so an overlapping copy never reads
        // pixels it has already overwritten. Out-of-range source pixels become 0.
        int[] tmp = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                tmp[y * w + x] = getPixel(d, sx + x, sy + y);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                setPixel(d, dx + x, dy + y, tmp[y * w + x]);
    }

    /** Linea de Bresenham. */
    private void drawLine(XDrawable d, int x0, int y0, int x1, int y1, int color) {
        // Both endpoints are plotted. From (0,0) to (3,1) it plots (0,0), (1,0), (2,1) and (3,1);
        // err starts at 2 and moves by dy or dx as each step is taken.
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            setPixel(d, x0, y0, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            // A step in x when twice the error exceeds -dy.
            if (e2 > -dy) { err -= dy; x0 += sx; }
            // A step in y when twice the error is below dx; both steps together make a diagonal
            // move.
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

    /* ------------------------------------------------------------ helpers */

    private void registerOwned(int id) {
        // The set makes a repeated ID count once.
        synchronized (owned) { owned.add(Integer.valueOf(id)); }
    }

    private void releaseOwned(int id) {
        synchronized (owned) { owned.remove(Integer.valueOf(id)); }
    }

    private void freeOwned(Reader r) {
        // Every free request routed here has the ID at offset 4. It is freed in the server and
        // forgotten, so close() will not free it twice.
        int id = (int) r.u32(4);
        server.free(id);
        releaseOwned(id);
    }

    /** Copia "len" bytes a partir de off. */
    private static byte[] read(Reader r, int off, int len) {
        byte[] out = new byte[len];
        // A request shorter than off+len leaves the tail of the copy zero.
        System.arraycopy(r.b, off, out, 0, Math.min(len, r.b.length - off));
        return out;
    }
}
