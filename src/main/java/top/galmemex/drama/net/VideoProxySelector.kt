/*
 * Routes outbound socket connections by host: a URI whose host equals, or is a subdomain of, an
 * entry in the host set gets the local SOCKS proxy and then NO_PROXY, while every other URI goes
 * to the wrapped selector, or NO_PROXY when there is none. install builds the SOCKS address from a
 * port and either updates the current default in place or wraps it and saves it. uninstall puts
 * the saved selector back. The proxy and host set are volatile fields that are replaced whole
 * rather than edited.
 */
package top.galmemex.drama.net

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * SOCKS5 代理路由器：仅对命中视频/外链白名单的主机把 TCP 连接交给本地代理，
 * 其余请求仍走系统原有 ProxySelector。
 *
 * - 命中主机：优先走 SOCKS5 代理；代理连接失败时降级 DIRECT。
 * - 未命中主机：委托系统原 selector 的结果，表现与未安装时一致。
 *
 * 只改 socket 出站路由（ProxySelector.select），不动证书与主机名判定。
 *
 * - install 时若 default 已经是 VideoProxySelector 实例，仅更新代理端口与 videoHosts 集合、
 *   不二次包装（避免递归 delegate）。
 * - uninstall：恢复 install 时记录的原 selector。
 */
class VideoProxySelector(
    /** 委托给原有/系统 selector；可为 null。 */
    private val delegate: ProxySelector?,
    @Volatile private var proxy: Proxy,
    @Volatile private var videoHosts: Set<String>,
) : ProxySelector() {

    /**
     * Only the host is lowercased, so set entries must already be lowercase to match. For example,
     * the base "example.com" matches "example.com" and "cdn.example.com" but not "badexample.com",
     * because a leading dot is required.
     */
    private fun isVideoHost(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        // The volatile set is read once so that the whole loop sees one set, even if install swaps
        // it during the call.
        val hosts = videoHosts
        if (hosts.isEmpty()) return false
        for (base in hosts) {
            if (h == base || h.endsWith(".$base")) return true
        }
        return false
    }

    override fun select(uri: URI?): List<Proxy> {
        if (uri != null && isVideoHost(uri.host)) {
            diag("select ${uri.host}${uri.path?.take(24) ?: ""} -> SOCKS,DIRECT")
            // 命中白名单：优先走本地 SOCKS5，失败降级 DIRECT
            return listOf(proxy, Proxy.NO_PROXY)
        }
        // 未命中：交给原有/系统 selector
        return delegate?.select(uri) ?: listOf(Proxy.NO_PROXY)
    }

    /**
     * For matched hosts the failure is only logged and is not passed to the delegate. All other
     * failures are forwarded.
     */
    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: java.io.IOException?) {
        if (uri != null && isVideoHost(uri.host)) {
            android.util.Log.w(TAG, "proxy connectFailed for ${uri.host}, will fall back to DIRECT: ${ioe?.message}")
            diag("connectFailed ${uri.host} ${ioe?.javaClass?.simpleName}: ${ioe?.message}")
            // 不抛出，让后续 select/直连走降级
            return
        }
        delegate?.connectFailed(uri, sa, ioe)
    }

    companion object {
        private const val TAG = "VideoProxySelector"

        /** 调试落盘文件；未设置则不落盘。 */
        @Volatile var diagFile: java.io.File? = null

        fun diag(msg: String) {
            val f = diagFile ?: return
            runCatching {
                // Once the file grows past 262,144 bytes it is emptied before the append. Any I/O
                // error is swallowed.
                if (f.length() > 256 * 1024) f.writeText("") // 上限 256KB 轮转
                f.appendText("${System.currentTimeMillis()} $msg\n")
            }
        }

        @Volatile private var installed: VideoProxySelector? = null
        @Volatile private var savedOriginal: ProxySelector? = null

        /**
         * 安装（或更新视频主机集合）。
         * 若已安装则只更新代理端口与 videoHosts 集合。
         */
        @Synchronized
        fun install(port: Int, videoHosts: Set<String>) {
            val current = ProxySelector.getDefault()
            // createUnresolved builds the address without a DNS lookup here.
            val proxy = Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress.createUnresolved("127.0.0.1", port)
            )
            // When already installed, only the proxy port and the host set change.
            if (current is VideoProxySelector) {
                current.proxy = proxy
                current.videoHosts = videoHosts
                android.util.Log.i(TAG, "already installed, port=$port hosts updated: $videoHosts")
                return
            }
            // The previous default is kept so that uninstall can restore it. It also becomes the
            // new selector's delegate.
            savedOriginal = current
            val selector = VideoProxySelector(current, proxy, videoHosts)
            ProxySelector.setDefault(selector)
            installed = selector
            android.util.Log.i(TAG, "installed port=$port hosts=$videoHosts")
        }

        @Synchronized
        fun uninstall() {
            // The saved selector is restored only while this class is still the default. If
            // another selector has replaced it, that selector is left alone. The saved state is
            // cleared in both cases.
            if (ProxySelector.getDefault() is VideoProxySelector) {
                ProxySelector.setDefault(savedOriginal)
                android.util.Log.i(TAG, "uninstalled, restored original")
            }
            installed = null
            savedOriginal = null
        }
    }
}
