// Stands in for the platform's account server: the in-memory state of the stand-in server
// (one user with a session, SMS codes, gift packs, messages, bills, games, exit ad).
// Tests read and change these fields directly; AccountServer.reset() puts a fresh one in place.
package standin

import com.valmelor.sdk.plugin.bean.UserProfile
import java.util.Locale
import java.util.Random

class AccountState {
    val random = Random(7)

    // The one user.
    val userId = "10001"
    var sessionId = "sess-10001-a1b2c3"
    val username = "player10001"
    var password = "abc123"
    var nickname: String? = "玩家10001"
    var mobile = "13800138000"
    var birthday: String? = null
    var avatar: String? = null
    var balance = "100.00"
    /** True while the account has no password of its own yet. */
    var firstAlterPwd = false
    var realName: String? = null
    var idCard: String? = null
    /** -1 none, 0 verified, 1 pending review. */
    var authState = -1
    var age = 0
    val appId = "1001"

    // The extra profile.
    var wxServiceName = "kefu_10001"
    var qqServiceNum: String? = "800012345"

    /** Codes "sent" by SMS, by mobile; a code is used up by the request it checks. */
    val smsCodes = mutableMapOf<String, String>()

    class GiftPack(
        val id: String, val type: Int, val title: String, val content: String, val usage: String,
        val total: Int, val codes: MutableList<String>
    )

    /** type 5 needs a bound mobile, type 6 a verified real name. */
    var giftPacks = listOf(
        pack("101", 1, "新手礼包", "金币×1000，体力×50", 10, 10),
        pack("102", 1, "每日登录礼包", "钻石×20，经验药水×2", 8, 2),
        pack("103", 5, "绑定手机礼包", "钻石×50，坐骑碎片×5", 20, 15),
        pack("104", 6, "实名认证礼包", "钻石×80，高级宝箱×1", 20, 20),
        pack("105", 1, "限量周年礼包", "限定时装×1", 5, 0)
    )
    /** Gift pack id to the code the user got. */
    val giftBox = linkedMapOf<String, String>()

    /** Valid redeem codes; each one adds 2.00 to the balance once. */
    val redeemCodes = mutableSetOf(code("WX", 8), code("WX", 8), code("WX", 8))
    val usedRedeemCodes = mutableSetOf<String>()

    class Msg(val id: String, val title: String, val intro: String, val content: String, val date: Int, var read: Boolean)

    /** Newest first; the first 12 unread. */
    val messages: List<Msg> = (23 downTo 1).map { n ->
        val topic = listOf("系统通知", "活动公告", "版本更新", "福利发放")[n % 4]
        Msg(
            "$n", "$topic（第${n}期）", "${topic}摘要：请查看详情。",
            "<p>${topic}第${n}期</p><p>亲爱的玩家，感谢您的支持。</p>",
            BASE_TIME + n * 86400, n <= 11
        )
    }

    class Bill(val id: Int, val date: Int, val product: String, val money: String, val status: String)

    /** Newest (highest id) first. */
    val bills: List<Bill> = (25 downTo 1).map { n ->
        val diamonds = listOf(60, 300, 680, 1280)[n % 4]
        Bill(n, BASE_TIME + n * 43200, "钻石×$diamonds", decimal(diamonds / 10.0), if (n % 5 == 0) "unpay" else "succ")
    }

    class GameEntry(val id: String, val name: String, val packageName: String, val intro: String, val kb: Int, var downloads: Int)

    var games = listOf(
        GameEntry("2001", "星海远征", "com.example.starsea", "驾驶星舰探索未知星域。", 96, 1520),
        GameEntry("2002", "剑影江湖", "com.example.swordshadow", "快意恩仇的武侠世界。", 160, 873),
        GameEntry("2003", "萌宠乐园", "com.example.petpark", "养成你的专属萌宠。", 64, 4210)
    )

    /** The exit ad points at this game. */
    var exitAdGameId = "2001"

    /** Uploaded avatars by file name. */
    val files = mutableMapOf<String, ByteArray>()
    val feedbacks = mutableListOf<Map<String, String>>()
    /** Each complaint's fields plus "photos" = the number of pictures. */
    val complaints = mutableListOf<Map<String, String>>()

    val unread get() = messages.count { !it.read }

    /** The profile the host SDK caches at login. */
    fun userProfile() = UserProfile(
        userId, sessionId, username, nickname, mobile, birthday, balance, avatar,
        authState == 0, authState, age, unread
    )

    fun code(prefix: String, length: Int) =
        prefix + (1..length).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

    private fun pack(id: String, type: Int, title: String, content: String, total: Int, left: Int) = GiftPack(
        id, type, title, content, "在游戏内「设置-兑换码」中输入礼包码领取", total,
        MutableList(left) { code("G$id", 8) }
    )

    companion object {
        /** 2024-01-01 00:00:00 UTC+8, seconds. */
        const val BASE_TIME = 1704038400
    }
}

/** Money and sizes as the server writes them: two decimals, a dot. */
internal fun decimal(value: Double) = String.format(Locale.ROOT, "%.2f", value)
