// A stand-in for the game server, not the game server: just enough of it for the client library's
// jobs to run against. It answers from what the client sent, over UDP (the command protocol of
// EnetPeer and NCommand) and TCP (the frames of TPeer and TcpConnection).
// Start: java stubs/GameServerStandIn.java [udpPort] [tcpPort]   (defaults 5055 and 4530, on 127.0.0.1)

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GameServerStandIn
{
	// the prime and generator of the client's DiffieHellmanCryptoProvider (RFC 2409, first Oakley group)
	static final BigInteger PRIME = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
			+ "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A63A3620FFFFFFFFFFFFFFFF", 16);
	static final BigInteger GENERATOR = BigInteger.valueOf(22);
	static final SecureRandom RANDOM = new SecureRandom();
	static final int NONE = 256; // no key byte has this value

	/** What the stand-in keeps of one client. */
	static class Peer
	{
		SocketAddress address;
		short peerId;
		int challenge;
		int mtu = 1200;
		SecretKeySpec key;
		Map<Integer, Integer> reliableSeq = new HashMap<>();
		Map<Integer, Integer> unreliableSeq = new HashMap<>();
		Set<Long> received = new HashSet<>();
		Map<Long, byte[]> fragments = new HashMap<>();
		Map<Long, Integer> fragmentsReceived = new HashMap<>();
	}

	static final Map<SocketAddress, Peer> udpPeers = new HashMap<>();
	static final List<Socket> tcpSockets = new ArrayList<>();
	static DatagramSocket udp;
	static short nextPeerId = 1;

	public static void main(String[] args) throws Exception
	{
		int udpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5055;
		int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 4530;
		InetAddress host = InetAddress.getByName("127.0.0.1");
		udp = new DatagramSocket(new InetSocketAddress(host, udpPort));
		ServerSocket tcp = new ServerSocket(tcpPort, 50, host);
		Runtime.getRuntime().addShutdownHook(new Thread(GameServerStandIn::sayGoodbye));
		Thread acceptor = new Thread(() -> acceptTcp(tcp));
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("GameServerStandIn listening on 127.0.0.1 udp " + udpPort + " tcp " + tcpPort);
		System.out.flush();

		byte[] buf = new byte[65536];
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			udp.receive(packet);
			try
			{
				synchronized (udpPeers)
				{
					receiveUdp(packet.getSocketAddress(), ByteBuffer.wrap(Arrays.copyOf(buf, packet.getLength())));
				}
			}
			catch (Exception e)
			{
				System.err.println("bad package from " + packet.getSocketAddress() + ": " + e);
			}
		}
	}

	/** On stop: a disconnect to every UDP client, and every TCP socket closed. */
	static void sayGoodbye()
	{
		synchronized (udpPeers)
		{
			for (Peer peer : udpPeers.values())
			{
				List<byte[]> commands = new ArrayList<>();
				commands.add(command(peer, 4, -1, true, new byte[0], new byte[0]));
				sendPackages(peer, new ArrayList<>(), commands);
			}
		}
		synchronized (tcpSockets)
		{
			for (Socket socket : tcpSockets)
			{
				try
				{
					socket.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// UDP
	// ---------------------------------------------------------------------------------------------

	static int now()
	{
		return (int) System.currentTimeMillis();
	}

	static void receiveUdp(SocketAddress from, ByteBuffer in) throws Exception
	{
		in.getShort(); // peer id
		in.get(); // flags
		int commandCount = in.get();
		int sentTime = in.getInt();
		int challenge = in.getInt();
		Peer peer = udpPeers.get(from);
		List<byte[]> acks = new ArrayList<>();
		List<byte[]> commands = new ArrayList<>();
		for (int i = 0; i < commandCount; i++)
		{
			int start = in.position();
			int type = in.get();
			int channel = in.get();
			int flags = in.get();
			in.get(); // reserved
			int size = in.getInt();
			int seq = in.getInt();
			if (type == 2)
			{
				// a new connection from this address
				peer = new Peer();
				peer.address = from;
				peer.peerId = nextPeerId++;
				peer.mtu = in.getShort(start + 12 + 2);
				udpPeers.put(from, peer);
			}
			if (peer == null)
				return;
			peer.challenge = challenge;
			if ((flags & 1) != 0)
				acks.add(command(peer, 1, channel, false, ByteBuffer.allocate(8).putInt(seq).putInt(sentTime).array(), new byte[0]));
			boolean firstTime = (flags & 1) == 0 || peer.received.add(((long) channel << 32) | (seq & 0xFFFFFFFFL));
			in.position(start + 12);
			if (type == 2)
			{
				byte[] verify = new byte[32];
				verify[0] = (byte) (peer.peerId >> 8);
				verify[1] = (byte) peer.peerId;
				commands.add(command(peer, 3, -1, true, new byte[0], verify));
			}
			else if (type == 4)
			{
				udpPeers.remove(from);
			}
			else if (firstTime && (type == 6 || type == 7))
			{
				if (type == 7)
					in.getInt(); // unreliable sequence number
				byte[] message = new byte[start + size - in.position()];
				in.get(message);
				sendUdpMessages(peer, handle(peer, message), channel, type == 6, commands);
			}
			else if (firstTime && type == 8)
			{
				long startSeq = ((long) channel << 32) | in.getInt();
				int count = in.getInt();
				in.getInt(); // fragment number
				int total = in.getInt();
				int offset = in.getInt();
				byte[] whole = peer.fragments.computeIfAbsent(startSeq, k -> new byte[total]);
				in.get(whole, offset, start + size - in.position());
				int got = peer.fragmentsReceived.merge(startSeq, 1, Integer::sum);
				if (got == count)
				{
					peer.fragments.remove(startSeq);
					peer.fragmentsReceived.remove(startSeq);
					sendUdpMessages(peer, handle(peer, whole), channel, true, commands);
				}
			}
			in.position(start + size);
		}
		if (peer != null)
			sendPackages(peer, acks, commands);
	}

	/** Puts each message in a command, or in fragments when it doesn't fit in one package. */
	static void sendUdpMessages(Peer peer, List<byte[]> messages, int channel, boolean reliable, List<byte[]> commands)
	{
		int fragmentLength = peer.mtu - 12 - 32;
		for (byte[] message : messages)
		{
			if (message.length <= fragmentLength)
			{
				commands.add(reliable ? command(peer, 6, channel, true, new byte[0], message)
						: command(peer, 7, channel, false, ByteBuffer.allocate(4).putInt(nextUnreliable(peer, channel)).array(), message));
				continue;
			}
			int count = (message.length + fragmentLength - 1) / fragmentLength;
			int startSeq = peer.reliableSeq.getOrDefault(channel, 0) + 1;
			for (int number = 0, offset = 0; offset < message.length; number++, offset += fragmentLength)
			{
				byte[] part = Arrays.copyOfRange(message, offset, Math.min(message.length, offset + fragmentLength));
				byte[] header = ByteBuffer.allocate(20).putInt(startSeq).putInt(count).putInt(number).putInt(message.length).putInt(offset).array();
				commands.add(command(peer, 8, channel, true, header, part));
			}
		}
	}

	static int nextUnreliable(Peer peer, int channel)
	{
		return peer.unreliableSeq.merge(channel, 1, Integer::sum);
	}

	/** A command as NCommand reads it: 12 header bytes, the type's own header, the payload. */
	static byte[] command(Peer peer, int type, int channel, boolean reliable, byte[] typeHeader, byte[] payload)
	{
		int seq = 0;
		if (type != 1)
			seq = reliable ? peer.reliableSeq.merge(channel, 1, Integer::sum) : peer.reliableSeq.getOrDefault(channel, 0);
		int size = 12 + typeHeader.length + payload.length;
		return ByteBuffer.allocate(size).put((byte) type).put((byte) channel).put((byte) (reliable ? 1 : 0)).put((byte) 0)
				.putInt(size).putInt(seq).put(typeHeader).put(payload).array();
	}

	/** Sends the acks first, then the commands, in packages within the client's MTU. */
	static void sendPackages(Peer peer, List<byte[]> acks, List<byte[]> commands)
	{
		// Acks from the client are never read, and reliable commands are sent once and never
		// resent. A reliable UDP peer keeps resending a reliable command until it is acknowledged.
		List<byte[]> all = new ArrayList<>(acks);
		all.addAll(commands);
		int i = 0;
		while (i < all.size())
		{
			ByteBuffer out = ByteBuffer.allocate(peer.mtu);
			out.position(12);
			int count = 0;
			while (i < all.size() && (count == 0 || out.remaining() >= all.get(i).length) && count < 100)
			{
				out.put(all.get(i++));
				count++;
			}
			out.putShort(0, peer.peerId).put(2, (byte) 0).put(3, (byte) count).putInt(4, now()).putInt(8, peer.challenge);
			try
			{
				udp.send(new DatagramPacket(out.array(), out.position(), peer.address));
			}
			catch (IOException e)
			{
				System.err.println("send failed: " + e);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// TCP
	// ---------------------------------------------------------------------------------------------

	static void acceptTcp(ServerSocket server)
	{
		while (true)
		{
			try
			{
				Socket socket = server.accept();
				synchronized (tcpSockets)
				{
					tcpSockets.add(socket);
				}
				new Thread(() -> serveTcp(socket)).start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	/** Reads frames: a 9-byte header (0xF0: a ping), else the length in bytes 6-7 counts 6 header bytes and the message. */
	static void serveTcp(Socket socket)
	{
		Peer peer = new Peer();
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] header = new byte[9];
			while (true)
			{
				in.readFully(header);
				if (header[0] == (byte) 0xF0)
				{
					out.write(ByteBuffer.allocate(9).put((byte) 0xF0).putInt(now()).put(header, 1, 4).array());
					continue;
				}
				byte[] message = new byte[((header[6] & 0xFF) << 8 | (header[7] & 0xFF)) - 6];
				in.readFully(message);
				for (byte[] reply : handle(peer, message))
				{
					ByteBuffer frame = ByteBuffer.allocate(9 + reply.length).put((byte) 0xFB).put(header[1]).put(header[2]);
					frame.putShort(6, (short) (6 + reply.length)).position(9);
					out.write(frame.put(reply).array());
				}
			}
		}
		catch (Exception e)
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Messages: [0xF3, type (| 0x80 when encrypted), body]
	// ---------------------------------------------------------------------------------------------

	static List<byte[]> handle(Peer peer, byte[] message) throws Exception
	{
		List<byte[]> replies = new ArrayList<>();
		if (message.length < 2 || message[0] != (byte) 0xF3)
			return replies;
		int type = message[1] & 0x7F;
		boolean encrypted = (message[1] & 0x80) != 0;
		byte[] body = Arrays.copyOfRange(message, 2, message.length);
		if (encrypted)
			body = aes(peer, Cipher.DECRYPT_MODE, body);

		if (type == 0) // Init
		{
			replies.add(new byte[] { (byte) 0xF3, 1 });
		}
		else if (type == 2) // Operation: answered with its own parameters
		{
			byte opCode = body[0];
			byte[] parameters = Arrays.copyOfRange(body, 1, body.length);
			ByteBuffer response = ByteBuffer.allocate(4 + parameters.length).put(opCode).putShort((short) 0).put((byte) '*').put(parameters);
			replies.add(message(peer, 3, encrypted, response.array()));
			// The event goes back only to its sender, whatever receiver group or caching the
			// parameters ask for. A real game server sends it to the players the receiver group
			// selects.
			if (opCode == (byte) 253) // RaiseEvent: the event code is the byte under key 244
			{
				Object code = findParameter(ByteBuffer.wrap(parameters), (byte) 244);
				if (code instanceof Byte)
					replies.add(message(peer, 4, encrypted, ByteBuffer.allocate(1 + parameters.length).put((Byte) code).put(parameters).array()));
			}
		}
		else if (type == 6) // key exchange: key 1 holds the client's public key
		{
			Object clientKey = findParameter(ByteBuffer.wrap(body, 1, body.length - 1), (byte) 1);
			BigInteger secret = new BigInteger(160, RANDOM);
			byte[] publicKey = GENERATOR.modPow(secret, PRIME).toByteArray();
			byte[] shared = new BigInteger(1, (byte[]) clientKey).modPow(secret, PRIME).toByteArray();
			if (shared[0] == 0)
				shared = Arrays.copyOfRange(shared, 1, shared.length);
			ByteBuffer response = ByteBuffer.allocate(12 + publicKey.length).put((byte) 0).putShort((short) 0).put((byte) '*')
					.putShort((short) 1).put((byte) 1).put((byte) 'x').putInt(publicKey.length).put(publicKey);
			replies.add(message(peer, 7, false, response.array()));
			peer.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(shared), "AES");
		}
		return replies;
	}

	static byte[] message(Peer peer, int type, boolean encrypted, byte[] body) throws Exception
	{
		if (encrypted)
			body = aes(peer, Cipher.ENCRYPT_MODE, body);
		byte[] message = new byte[2 + body.length];
		message[0] = (byte) 0xF3;
		message[1] = (byte) (type | (encrypted ? 0x80 : 0));
		System.arraycopy(body, 0, message, 2, body.length);
		return message;
	}

	static byte[] aes(Peer peer, int mode, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, peer.key, new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	/** Walks parameters (count, then key and typed value) for a byte value or a byte array under the key; NONE skips them all. */
	static Object findParameter(ByteBuffer in, int key)
	{
		int count = in.getShort();
		for (int i = 0; i < count; i++)
		{
			byte k = in.get();
			int type = in.get();
			if (k == key && type == 'b')
				return in.get();
			if (k == key && type == 'x')
			{
				byte[] bytes = new byte[in.getInt()];
				in.get(bytes);
				return bytes;
			}
			skip(in, type);
		}
		return null;
	}

	static void jump(ByteBuffer in, int length)
	{
		in.position(in.position() + length);
	}

	/** Skips one value of the given type code, as the client's Protocol writes it. */
	static void skip(ByteBuffer in, int type)
	{
		int n;
		switch (type)
		{
		case 'b': case 'o': in.get(); break;
		case 'k': in.getShort(); break;
		case 'i': case 'f': in.getInt(); break;
		case 'l': case 'd': in.getLong(); break;
		case 's': jump(in, in.getShort() & 0xFFFF); break;
		case 'x': jump(in, in.getInt()); break;
		case 'c': in.get(); jump(in, in.getShort()); break;
		case 'z': case 'h':
			n = in.getShort() * (type == 'h' ? 2 : 1);
			for (int i = 0; i < n; i++)
				skip(in, in.get());
			break;
		case 'D':
			int keyType = in.get(), valueType = in.get();
			n = in.getShort();
			for (int i = 0; i < n; i++)
			{
				skip(in, keyType == 0 || keyType == '*' ? in.get() : keyType);
				skip(in, valueType == 0 || valueType == '*' ? in.get() : valueType);
			}
			break;
		case 'v': case 'y':
			n = in.getShort();
			int elementType = in.get();
			if (type == 'y' && elementType == 'c')
			{
				in.get();
				for (int i = 0; i < n; i++)
					jump(in, in.getShort());
				break;
			}
			for (int i = 0; i < n; i++)
				skip(in, elementType);
			break;
		case 'q': case 'e':
			in.get();
			findParameter(in, NONE);
			break;
		case 'p':
			in.get();
			in.getShort();
			skip(in, in.get());
			findParameter(in, NONE);
			break;
		default: // '*' and 0: null
		}
	}
}
