// Stands in for the platform's account server: a JDK HttpServer on 127.0.0.1 answering every
// endpoint the plug-in calls, computed from the request and AccountState.
// AccountServer.start() returns the base URL and sets the system property the plug-in's
// Retrofit services read (BASE_URL_PROPERTY); stop() ends it.
package standin

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valmelor.sdk.internal.Encipher
import com.valmelor.sdk.internal.http.BASE_URL_PROPERTY
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object AccountServer {
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null

    @Volatile
    var state = AccountState()
        private set

    /** "http://127.0.0.1:<port>/" while running. */
    var baseUrl = ""
        private set

    /** Every request's path and fields, oldest first (multipart files as "<n bytes>"). */
    val requests = mutableListOf<Pair<String, Map<String, String>>>()

    /** Starts on a free port (once), sets the base URL property and returns the base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange -> handle(exchange) }
                start()
            }
            baseUrl = "http://127.0.0.1:${server!!.address.port}/"
        }
        System.setProperty(BASE_URL_PROPERTY, baseUrl)
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** A fresh state (seeded user, packs, messages...) and an empty request log. */
    @Synchronized
    fun reset() {
        state = AccountState()
        requests.clear()
    }

    private class Failure(val code: Int, message: String) : Exception(message)

    private fun fail(message: String, code: Int = 1): Nothing = throw Failure(code, message)

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix("/")
            if (exchange.requestMethod == "GET" && path.startsWith("files/")) return serveFile(exchange, path)
            val fields = readFields(exchange)
            val data = synchronized(this) {
                requests.add(path to fields)
                try {
                    mapOf("code" to 0, "msg" to "成功", "data" to answer(path, fields))
                } catch (e: Failure) {
                    mapOf("code" to e.code, "msg" to e.message, "data" to null)
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(data).toByteArray())
        } catch (e: NoSuchElementException) {
            send(exchange, 404, "text/plain", "not found".toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // ---------------------------------------------------------------- requests

    /** Form fields, or multipart fields; an encrypted "data" part is decrypted into its fields. */
    private fun readFields(exchange: HttpExchange): Map<String, String> {
        uploads.clear()
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val fields = linkedMapOf<String, String>()
        if (type.startsWith("multipart/")) {
            val boundary = type.substringAfter("boundary=").trim('"')
            for ((name, fileName, bytes) in parseMultipart(body, boundary)) {
                if (fileName == null) fields[name] = String(bytes) else {
                    val n = fields.keys.count { it.startsWith("$name#") }
                    fields["$name#$n"] = fileName
                    uploads["$name#$n"] = bytes
                }
            }
        } else {
            fields.putAll(parseQuery(String(body)))
        }
        fields.remove("data")?.let { fields.putAll(parseQuery(Encipher.aesDecryptApi(it))) }
        return fields
    }

    /** Bytes of the files of the request being answered, by "<part name>#<index>". */
    private val uploads = mutableMapOf<String, ByteArray>()

    private fun parseQuery(text: String) = text.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun parseMultipart(body: ByteArray, boundary: String): List<Triple<String, String?, ByteArray>> {
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<Triple<String, String?, ByteArray>>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            val headers = String(body, headerStart, headerEnd - headerStart)
            val name = Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1]
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            parts.add(Triple(name, fileName, body.copyOfRange(headerEnd + 4, next - 2)))
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ---------------------------------------------------------------- answers

    private fun answer(path: String, f: Map<String, String>): Any? {
        val s = state
        if (f["userid"] != s.userId || f["sessionid"] != s.sessionId) fail("登录已失效，请重新登录", 1001)
        fun field(name: String) = f[name]?.trim() ?: ""
        return when (path) {
            "Auth/sendmsg" -> {
                val mobile = checkMobile(field("mobile"))
                s.smsCodes[mobile] = "%06d".format(s.random.nextInt(1000000))
                null
            }
            "Personal/v2/modifyPassword" -> {
                val newPwd = field("newpwd")
                if (newPwd.length < 6) fail("新密码不得小于6位")
                when {
                    f.containsKey("yzm") -> {
                        if (field("mobile") != s.mobile) fail("手机号与绑定的手机号不一致")
                        useSmsCode(field("mobile"), field("yzm"))
                    }
                    f.containsKey("password") -> if (field("password") != s.password) fail("原密码错误")
                    !s.firstAlterPwd -> fail("请输入原密码")
                }
                s.password = newPwd
                s.firstAlterPwd = false
                null
            }
            "Personal/bindMobile" -> {
                val mobile = checkMobile(field("mobile"))
                useSmsCode(mobile, field("encrypt"))
                s.mobile = mobile
                null
            }
            "Personal/changeMobile" -> {
                if (field("mobile") != s.mobile) fail("原手机号不正确")
                val newMobile = checkMobile(field("newmobile"))
                useSmsCode(s.mobile, field("encrypt"))
                s.mobile = newMobile
                null
            }
            "Personal/editNickname" -> {
                if (field("nickname").isEmpty()) fail("昵称不能为空")
                s.nickname = field("nickname")
                null
            }
            "Personal/editBirthday" -> {
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }
                val date = try { format.parse(field("birthday")) } catch (e: ParseException) { fail("生日格式不正确") }
                s.birthday = format.format(date)
                null
            }
            "Personal/certify", "Personal/certify_gov" -> {
                if (field("name").isEmpty()) fail("请输入姓名")
                val age = idCardAge(field("card").uppercase()) ?: fail("身份证号码不正确")
                s.realName = field("name")
                s.idCard = field("card").uppercase()
                s.authState = 0
                s.age = age
                mapOf("state" to 0, "age" to age)
            }
            "Personal/personalCenter" -> mapOf(
                "first_edit_pwd" to s.firstAlterPwd,
                "amount" to s.balance,
                "service_weixin" to s.wxServiceName,
                "service_photo" to url("files/icon/kefu.png"),
                "service_qq" to s.qqServiceNum,
                "gift_red_flag" to if (s.giftPacks.filter { it.type == 5 || it.type == 6 }.all { s.giftBox.containsKey(it.id) }) 1 else 0,
                "wx_url" to "weixin://dl/chat?${s.wxServiceName}"
            )
            "Personal/wxcodeforaward" -> {
                val code = field("name").uppercase()
                if (code in s.usedRedeemCodes) fail("兑换码已被使用")
                if (!s.redeemCodes.remove(code)) fail("兑换码无效")
                s.usedRedeemCodes.add(code)
                s.balance = decimal(s.balance.toDouble() + 2)
                null
            }
            "Personal/welfare" -> mapOf("gifts" to s.giftPacks.map { gift(it) })
            "Personal/my_libao" -> s.giftPacks.filter { s.giftBox.containsKey(it.id) }.map { gift(it) }
            "Personal/get_one_card" -> {
                val pack = s.giftPacks.find { it.id == field("gift_pack_id") } ?: fail("礼包不存在")
                s.giftBox[pack.id]?.let { return mapOf("card_no" to it) }
                if (pack.type == 5 && s.mobile.isEmpty()) fail("请先绑定手机号")
                if (pack.type == 6 && s.authState != 0) fail("请先完成实名认证")
                if (pack.codes.isEmpty()) fail("礼包已被领完")
                val code = pack.codes.removeAt(0)
                s.giftBox[pack.id] = code
                mapOf("card_no" to code)
            }
            "Personal/message" -> {
                val type = field("type").toIntOrNull() ?: 0
                val size = field("pagesize").toIntOrNull() ?: 10
                val page = field("page").toIntOrNull() ?: 1
                s.messages.filter { if (type == 0) !it.read else it.read }
                    .drop((page - 1) * size).take(size).map { message(it) }
            }
            "Personal/read_message" -> {
                val msg = s.messages.find { it.id == field("id") } ?: fail("消息不存在")
                msg.read = true
                message(msg)
            }
            "Personal/chargeListInApp" -> {
                val page = field("page").toIntOrNull()
                val lastId = field("last_id").toIntOrNull() ?: -1
                val list = if (page != null) s.bills.drop((page - 1) * 10)
                else s.bills.filter { lastId == -1 || it.id < lastId }
                list.take(10).map {
                    mapOf("id" to "${it.id}", "addtime" to it.date, "contactname" to it.product, "money" to it.money, "status" to it.status)
                }
            }
            "Personal/recommend_in_app" -> s.games.map {
                mapOf(
                    "id" to it.id, "game" to it.name, "init_package" to it.packageName,
                    "pic" to url("files/icon/${it.packageName}.png"), "instru" to it.intro,
                    "downurl" to url("files/games/${it.packageName}.apk"), "download_count" to it.downloads,
                    "size" to decimal(gameFile(it).size / 1048576.0)
                )
            }
            "Personal/exitAd" -> {
                val game = s.games.find { it.id == s.exitAdGameId } ?: fail("暂无广告")
                mapOf("appid" to game.id, "href" to url("files/games/${game.packageName}.apk"), "image" to url("files/icon/ad-${game.packageName}.png"))
            }
            "Personal/v2/myfeedbackgame" -> {
                if ((field("type").toIntOrNull() ?: 0) <= 0) fail("请选择要反馈的问题类型")
                if (field("say").isEmpty()) fail("请填写问题描述")
                s.feedbacks.add(f.filterKeys { it != "sessionid" })
                null
            }
            "Personal/v2/suggest" -> {
                if (field("content").isEmpty()) fail("请填写投诉描述")
                val photos = uploads.keys.count { it.startsWith("photos") }
                s.complaints.add(f.filterKeys { it != "sessionid" && !it.startsWith("photos") } + ("photos" to "$photos"))
                null
            }
            "Personal/up_header_photo" -> {
                val bytes = uploads["photos#0"] ?: fail("请选择头像")
                val name = "avatar-${s.userId}-${s.files.size + 1}.jpg"
                s.files[name] = bytes
                s.avatar = url("files/avatar/$name")
                mapOf("url" to s.avatar)
            }
            else -> throw NoSuchElementException(path)
        }
    }

    private fun url(path: String) = baseUrl + path

    private fun checkMobile(mobile: String): String {
        if (!Regex("1\\d{10}").matches(mobile)) fail("手机号格式不正确")
        return mobile
    }

    private fun useSmsCode(mobile: String, code: String) {
        if (code.isEmpty() || state.smsCodes[mobile] != code) fail("验证码错误")
        state.smsCodes.remove(mobile)
    }

    /** Age for a valid 18-digit ID card number (date and check digit), else null. */
    private fun idCardAge(id: String): Int? {
        if (!Regex("\\d{17}[\\dX]").matches(id)) return null
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
        if ("10X98765432"[sum % 11] != id[17]) return null
        val birth = try {
            SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply { isLenient = false }.parse(id.substring(6, 14))
        } catch (e: ParseException) {
            return null
        }
        val b = Calendar.getInstance().apply { time = birth }
        val now = Calendar.getInstance()
        if (b.after(now)) return null
        var age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR)
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DATE) < b.get(Calendar.MONTH) * 100 + b.get(Calendar.DATE)) age--
        return age
    }

    private fun gift(p: AccountState.GiftPack) = mapOf(
        "id" to p.id, "type" to p.type, "icon" to url("files/icon/gift-${p.id}.png"), "title" to p.title,
        "content" to p.content, "usage" to p.usage, "residue_percent" to p.codes.size * 100 / p.total,
        "card_no" to state.giftBox[p.id]
    )

    private fun message(m: AccountState.Msg) = mapOf(
        "id" to m.id, "title" to m.title, "intro" to m.intro, "content" to m.content, "addtime" to m.date, "is_read" to m.read
    )

    // ---------------------------------------------------------------- files

    private fun serveFile(exchange: HttpExchange, path: String) {
        val name = path.substringAfterLast('/')
        val s = state
        val (type, bytes) = when {
            path.startsWith("files/icon/") -> "image/png" to icon(name)
            path.startsWith("files/avatar/") -> "image/jpeg" to (s.files[name] ?: throw NoSuchElementException(path))
            path.startsWith("files/games/") -> {
                val game = s.games.find { "${it.packageName}.apk" == name } ?: throw NoSuchElementException(path)
                "application/vnd.android.package-archive" to gameFile(game)
            }
            else -> throw NoSuchElementException(path)
        }
        val range = Regex("bytes=(\\d+)-(\\d*)").find(exchange.requestHeaders.getFirst("Range") ?: "")
        if (range == null) {
            if (path.startsWith("files/games/")) synchronized(this) { s.games.first { "${it.packageName}.apk" == name }.downloads++ }
            return send(exchange, 200, type, bytes, mapOf("Accept-Ranges" to "bytes"))
        }
        val from = range.groupValues[1].toInt()
        val to = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        send(exchange, 206, type, bytes.copyOfRange(from, to + 1), mapOf("Content-Range" to "bytes $from-$to/${bytes.size}", "Accept-Ranges" to "bytes"))
    }

    /** A 96x96 PNG in a colour taken from the name. */
    private fun icon(name: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(name.hashCode() and 0xFFFFFF)
            fillRect(0, 0, 96, 96)
            color = Color.WHITE
            fillOval(24, 24, 48, 48)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The game's package: a zip with a README and the game's kilobytes of data, the same on every call. */
    private fun gameFile(game: AccountState.GameEntry): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("README.txt").apply { time = AccountState.BASE_TIME * 1000L })
            zip.write("${game.name} (${game.packageName})\n".toByteArray())
            zip.putNextEntry(ZipEntry("assets/data.bin").apply { time = AccountState.BASE_TIME * 1000L })
            zip.write(ByteArray(game.kb * 1024).also { Random(game.id.toLong()).nextBytes(it) })
            zip.closeEntry()
        }
        return out.toByteArray()
    }
}
