/*
 * Drives the user center's profile page under Robolectric and checks each edit against
 * AccountServer's recorded state and PluginCache. Each test starts from TestHost.login, which
 * resets the server and the cache, and then opens the profile page by tapping its label. Screens
 * started for a result are built by hand from the captured intent, and their results are handed
 * back with receiveResult, so the test itself carries data along the chain album, crop, avatar
 * screen, center. Private picker members are reached by reflection to turn wheels and to feed in
 * dates that no wheel was turned to. settleUntil polls the main looper because server replies and
 * image loading finish later.
 */
package com.valmelor.sdk.plugin.center

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.data.AccountRepository
import com.valmelor.sdk.plugin.center.crop.KropView
import com.valmelor.sdk.plugin.ext.replaceFrag
import com.valmelor.sdk.plugin.center.widget.picker.DatePicker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.valmelor.sdk.plugin.center.TestHost.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AccountServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO

/** From the user center's "个人资料" page: avatar, nickname, birthday, and their checks. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Set afresh by setUp for each test, already showing the profile page.
     */
    private lateinit var center: UserCenterActivity

    @Before
    fun setUp() {
        TestHost.login()
        // The center is built through setup() so it is resumed; settle then lets its start-up
        // requests and looper work finish before the first tap looks for the profile label.
        center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        TestHost.settle()
        tap(center, "个人资料")
    }

    @Test
    fun avatarIsPickedCroppedAndUploaded() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The test keeps this very instance: after the upload the avatar URL is expected in saved
        // itself, so the repository must hold it and nothing else.
        val saved = AccountRepository.Account("10001", "player10001", "abc123", null)
        AccountRepository.getInstance().accounts.run { clear(); add(saved) }
        tap(center, "头像")
        // The captured intent, not a new one, builds the avatar screen so its extras reach it; the
        // same intent later identifies the request when the result goes back to the center.
        val toAvatar = shadowOf(center).nextStartedActivityForResult
        val avatar = Robolectric.buildActivity(AlterAvatarAct::class.java, toAvatar.intent).setup().get()
        tap(avatar, "从相册选择")
        val toAlbum = shadowOf(avatar).nextStartedActivityForResult
        assertEquals("android.intent.action.PICK", toAlbum.intent.action)
        // Hands the album file's Uri back as the gallery would; the avatar screen is then expected
        // to start the crop screen.
        shadowOf(avatar).receiveResult(toAlbum.intent, Activity.RESULT_OK, Intent().setData(photo()))
        val toCrop = shadowOf(avatar).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(AvatarCropAct::class.java, toCrop.intent).setup().get()
        // Decoding and showing the photo finish after setup, so one settle may be too short; a
        // non-null cropped bitmap is taken as the sign that the photo is in place.
        settleUntil { crop.findViewById<KropView>(R.id.cropper).croppedBitmap != null } // the photo is shown
        tap(crop, "完成")
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // Robolectric does not route results between activities built separately, so the crop's
        // result code and intent are passed to the avatar screen by hand.
        shadowOf(avatar).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // Both conditions wait on the upload reply: the avatar screen closes and the saved account
        // receives the avatar.
        settleUntil { avatar.isFinishing && saved.avatar != null }
        val state = AccountServer.state
        // single() fails the test unless exactly one file reached the server.
        val uploaded = state.files.values.single()
        // The uploaded bytes must equal the file the crop screen returned, so what was sent is the
        // crop's output, unchanged.
        assertArrayEquals(File(shadowOf(crop).resultIntent.data!!.path!!).readBytes(), uploaded)
        assertNotNull(state.avatar)
        assertEquals(state.avatar, PluginCache.userProfile.avatar)
        assertEquals(state.avatar, saved.avatar)
        // The center hears of it and, back on its main page, fetches the balance afresh.
        shadowOf(center).receiveResult(toAvatar.intent, shadowOf(avatar).resultCode, null)
        // The avatar screen's result code went back to the center under the intent that started
        // it, with no data. The balance changes only after that, so seeing 88.00 on the main page
        // proves a fresh fetch rather than a cached value; endsWith allows for the label's prefix.
        state.balance = "88.00"
        center.onBackPressed()
        TestHost.settle()
        assertTrue(TestHost.texts(center).any { it.endsWith("88.00") })
    }

    @Test
    fun nicknameIsChanged() {
        tap(center, "昵称")
        val edit = center.findViewById<EditText>(R.id.nicknameEdit)
        // The edit box starts with the nickname from the server's profile.
        assertEquals("玩家10001", edit.text.toString())
        // The spaces around the name are expected to be trimmed, because every later check reads
        // 剑心 without them.
        edit.setText(" 剑心 ")
        tap(center, "修改")
        assertEquals("修改昵称成功", ShadowToast.getTextOfLatestToast())
        assertEquals("剑心", AccountServer.state.nickname)
        assertEquals("剑心", PluginCache.userProfile.nickname)
        assertEquals("剑心", center.findViewById<TextView>(R.id.nickname).text.toString())
    }

    @Test
    fun birthdayIsSetOnce() {
        // No birthday is set on the server at login, so the label shows its unset text.
        assertEquals("未设置", center.findViewById<TextView>(R.id.userBirthday).text.toString())
        tap(center, "生日")
        // Wheel 0 is the year and wheel 1 the month. No other wheel is turned, and the expected
        // date ends in day 01.
        spin(R.id.datePicker, 0, 1995)
        spin(R.id.datePicker, 1, 7)
        tap(center, "提交")
        assertEquals("生日设置成功", ShadowToast.getTextOfLatestToast())
        assertEquals("1995-07-01", AccountServer.state.birthday)
        assertEquals("1995-07-01", center.findViewById<TextView>(R.id.userBirthday).text.toString())
        // Reopening the birthday page: submit is disabled once a birthday exists, and the year
        // wheel shows the saved 1995.
        tap(center, "生日")
        assertFalse(center.findViewById<View>(R.id.pc_submit).isEnabled)
        assertEquals(1995, wheel(R.id.datePicker, 0).value)
    }

    @Test
    fun emptyNicknameAndNetworkFailureAreToasted() {
        tap(center, "昵称")
        // A name of only spaces is treated as empty. It is toasted, and no editNickname request
        // appears in AccountServer's log, whose entries carry the request path as their first
        // element.
        center.findViewById<EditText>(R.id.nicknameEdit).setText("   ")
        tap(center, "修改")
        assertEquals("新昵称不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(AccountServer.requests.none { it.first == "Personal/editNickname" })
        center.findViewById<EditText>(R.id.nicknameEdit).setText("剑心")
        // With the server stopped, the request fails after the tap's settle, so the test waits for
        // the failure toast.
        AccountServer.stop()
        tap(center, "修改")
        settleUntil { ShadowToast.getTextOfLatestToast() == "网络连接失败，请稍后重试。" }
        assertEquals("网络连接失败，请稍后重试。", ShadowToast.getTextOfLatestToast())
        // On failure the cached nickname keeps its old value, and the edit box stays on screen for
        // another try.
        assertEquals("玩家10001", PluginCache.userProfile.nickname)
        assertTrue(center.findViewById<View>(R.id.nicknameEdit).isShown)
    }

    @Test
    fun futureBirthdayIsRefused() {
        tap(center, "生日")
        // Tomorrow, handed to the screen's date listener as the wheels report a turn.
        val picker = center.findViewById<DatePicker>(R.id.datePicker)
        // The listener field is private, so reflection reads it; calling the listener directly
        // hands the screen a date without turning any wheel.
        val listener = DatePicker::class.java.getDeclaredField("onDateChangedListener").apply { isAccessible = true }
            .get(picker) as DatePicker.OnDateChangedListener
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Calendar.MONTH counts from 0, so July is 6 and is passed as 7, the month numbering the
        // month wheel uses in birthdayIsSetOnce.
        listener.onDateChanged(picker, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH))
        tap(center, "提交")
        assertEquals("请选择合理的生日日期", ShadowToast.getTextOfLatestToast())
        // The date is refused before any request is made: no editBirthday call is logged.
        assertTrue(AccountServer.requests.none { it.first == "Personal/editBirthday" })
    }

    @Test
    fun photoTakenWhileTheScreenIsRecreatedIsCropped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // The same camera-and-rotation run is repeated for both avatar screens.
        for (screen in listOf(AlterAvatarAct::class.java, AlterAvatarActivity::class.java)) {
            // The controller is kept because recreate() replaces the activity; every later step
            // reads the current instance through controller.get().
            val controller = Robolectric.buildActivity(screen).setup()
            tap(controller.get(), "拍照")
            val toCamera = shadowOf(controller.get()).nextStartedActivityForResult
            // This is the Uri the screen asks the camera to write to; the test fails here if the
            // extra is absent.
            val photo = toCamera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // providedFile maps that content Uri to the real file, and the album photo is copied
            // there.
            File(photo().path!!).copyTo(providedFile(photo)) // the camera saves the photo
            controller.recreate() // the device is turned while the camera is in front
            // The result carries no data, so the crop can only start if the recreated screen still
            // knows the output Uri.
            shadowOf(controller.get()).receiveResult(toCamera.intent, Activity.RESULT_OK, null)
            val toCrop = shadowOf(controller.get()).nextStartedActivityForResult.intent.extras!!
            // The crop intent's extras must hold exactly one entry, a Uri whose file is not empty.
            assertTrue(File(toCrop.getParcelable<Uri>(toCrop.keySet().single())!!.path!!).length() > 0)
        }
    }

    @Test
    fun newerNicknameAndBirthdayScreensTakeTheServersSuccess() {
        // The newer fragments are placed straight into the center's container; no tap on the
        // profile page is used to reach them.
        center.replaceFrag(R.id.plugin_center_container, AlterNicknameFragment.newInstance(), true)
        TestHost.settle()
        center.findViewById<EditText>(R.id.edit_nickname).setText("剑心")
        tap(center, "修改")
        assertEquals("修改昵称成功", ShadowToast.getTextOfLatestToast())
        assertEquals("剑心", PluginCache.userProfile.nickname)
        center.replaceFrag(R.id.plugin_center_container, SetBirthdayFragment.newInstance(), true)
        TestHost.settle()
        spin(R.id.date_picker, 0, 1995)
        tap(center, "提交")
        assertEquals("生日设置成功", ShadowToast.getTextOfLatestToast())
        // Only the year wheel was turned, so only the year part of the stored date is checked.
        assertTrue(AccountServer.state.birthday!!.startsWith("1995-"))
        assertEquals(AccountServer.state.birthday, PluginCache.userProfile.birthday)
        // After the successful submit, the date picker is gone from the view tree.
        assertNull(center.findViewById<View>(R.id.date_picker))
    }

    // ---------------------------------------------------------------- the user's moves

    private fun wheel(picker: Int, index: Int) =
        (0 until center.findViewById<DatePicker>(picker).childCount).map { center.findViewById<DatePicker>(picker).getChildAt(it) }
            .filterIsInstance<NumberPicker>()[index]

    /** Turns wheel [index] of the date picker to [value], as a fling would (the listener hears it). */
    private fun spin(picker: Int, index: Int, value: Int) {
        // setValueInternal is not reachable from outside, so it is called by reflection with true
        // as its second argument.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(wheel(picker, index), value, true)
    }

    /** The file behind a content Uri of the plug-in's FileProvider (its external folders). */
    private fun providedFile(uri: Uri): File {
        val app = RuntimeEnvironment.getApplication()
        // Only these two external roots are mapped; any other first path segment makes getValue
        // throw.
        val root = mapOf("external_cache" to app.externalCacheDir, "external_files" to app.getExternalFilesDir(null))
        // For example, a Uri path of external_cache/avatar/x.jpg gives the file avatar/x.jpg under
        // the external cache folder.
        return File(root.getValue(uri.pathSegments[0]), uri.pathSegments.drop(1).joinToString("/"))
    }

    /** A photo in the album, as the gallery hands it back. */
    private fun photo(): Uri {
        // Written in the app's cache folder under album/; mkdirs creates the parent on first use.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "album/photo.jpg")
        file.parentFile!!.mkdirs()
        // A blank 120 by 80 JPEG gives the crop screen a real image to decode.
        ImageIO.write(BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return Uri.fromFile(file)
    }

    private fun settleUntil(done: () -> Boolean) {
        // Waits at most about 10 seconds, settling in 50 ms quiet steps, then settles once more at
        // the default. It does not assert the condition, so callers check the outcome themselves.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) TestHost.settle(quietMillis = 50)
        TestHost.settle()
    }
}
