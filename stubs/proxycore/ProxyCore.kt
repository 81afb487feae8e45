// Stand-in for the proxy core that no registry serves: a SOCKS5 server (no auth, CONNECT only) on
// the loopback at the "port" of the JSON config, relaying bytes directly to the requested host.
package proxycore

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

object ProxyCore {
  @Volatile private var server: ServerSocket? = null

  val isRunning: Boolean get() = server?.isClosed == false

  @Synchronized
  fun start(config: String) {
    val port = JSONObject(config).getInt("port")
    stop()
    val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    server = socket
    thread(isDaemon = true) {
      while (true) {
        val client = try { socket.accept() } catch (e: IOException) { break }
        thread(isDaemon = true) { client.use { serve(it) } }
      }
    }
  }

  @Synchronized
  fun stop() {
    server?.close()
    server = null
  }

  private fun serve(client: Socket) {
    val input = DataInputStream(client.getInputStream())
    val output = client.getOutputStream()
    if (input.read() != 5) return
    input.readFully(ByteArray(input.read()))
    output.write(byteArrayOf(5, 0))
    val head = ByteArray(4).also(input::readFully)
    val host = when (head[3].toInt()) {
      1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
      3 -> String(ByteArray(input.read()).also(input::readFully))
      4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
      else -> return
    }
    val port = input.readUnsignedShort()
    val upstream = Socket(Proxy.NO_PROXY)
    try {
      if (head[1].toInt() != 1) throw IOException("only CONNECT")
      upstream.connect(InetSocketAddress(host, port))
    } catch (e: IOException) {
      output.write(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0))
      return
    }
    upstream.use {
      output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
      val back = thread(isDaemon = true) {
        runCatching { upstream.getInputStream().copyTo(output) }
        runCatching { client.shutdownOutput() }
      }
      runCatching { input.copyTo(upstream.getOutputStream()) }
      runCatching { upstream.shutdownOutput() }
      back.join()
    }
  }
}
