/*
 * Shows media of one kind in a four-column grid, lets the user pick one item or up to a limit, and
 * returns content URIs and display names to the caller. onCreate reads the intent extras, applies
 * optional theme colors, wires the adapter, album dropdown and buttons, then loadMedia queries the
 * repository off the main thread and shows the first album. Choosing an album filters allItems
 * into visibleItems. A tap either finishes at once in single-select mode or toggles an id in an
 * ordered selection set, and that order drives the badge numbers and the order of the results.
 */
package expo.modules.photospicker.grid

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.PickerThemeColors
import expo.modules.photospicker.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen grid picker for images or videos with a bottom-up slide-in. Callers with theming
 * pass colors via [EXTRA_THEME]; otherwise the picker keeps its default resource colors.
 */
class GridPickerActivity : AppCompatActivity() {

  private lateinit var repository: MediaStoreRepository
  private lateinit var loader: ThumbnailLoader
  private lateinit var albumDropdown: AlbumDropdown
  private lateinit var adapter: MediaGridAdapter

  private lateinit var kind: MediaKind
  private var selectionLimit = 1
  /**
   * Set only by applyTheme from a parseable primary color and read lazily by the adapter through
   * primaryColorProvider, so it stays null when no theme color applies.
   */
  internal var primaryTint: Int? = null

  private var allItems: List<MediaItem> = emptyList()
  private var visibleItems: List<MediaItem> = emptyList()
  /**
   * Insertion order gives the badge numbers: selecting ids 5, 9, 3 shows badges 1, 2, 3.
   * Deselecting 5 then shows 9 as 1 and 3 as 2.
   */
  private val selection = LinkedHashSet<Long>() // ids in selection order
  /**
   * Filled from allItems once loading finishes, and used by confirm to turn selected ids back into
   * items.
   */
  private val itemsById = HashMap<Long, MediaItem>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.pp_activity_grid_picker)

    // A missing media type falls back to "image".
    kind = MediaKind.from(intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: "image")
    // Zero or negative limits become 1, which means single-select mode with no bottom bar.
    selectionLimit = intent.getIntExtra(EXTRA_SELECTION_LIMIT, 1).coerceAtLeast(1)
    val isMultiSelect = selectionLimit > 1

    // Status bar and nav bar take the picker background.
    val backgroundColor = ContextCompat.getColor(this, R.color.pp_background)
    // applyTheme runs after these assignments, so a themed background color overrides them.
    window.statusBarColor = backgroundColor
    window.navigationBarColor = backgroundColor
    WindowCompat.getInsetsController(window, window.decorView)?.apply {
      isAppearanceLightStatusBars = false
    }

    // Bottom-up slide-in on entry; reverse on exit (overridePendingTransition in finish()).
    overridePendingTransition(R.anim.pp_slide_in_up, R.anim.pp_stay)

    (intent.getSerializableExtra(EXTRA_THEME) as? PickerThemeColors)?.let { theme ->
      applyTheme(theme)
    }

    // The repository and loader must exist before the adapter and dropdown are built, because both
    // receive the loader.
    repository = MediaStoreRepository(contentResolver)
    loader = ThumbnailLoader(contentResolver, lifecycleScope)

    val grid = findViewById<RecyclerView>(R.id.pp_grid)
    val columns = 4
    // Each cell is a quarter of the screen width, for example 1080 px / 4 = 270 px thumbnails.
    val thumbPx = resources.displayMetrics.widthPixels / columns
    adapter = MediaGridAdapter(
      loader = loader,
      kind = kind,
      isMultiSelect = isMultiSelect,
      thumbnailSizePx = thumbPx,
      primaryColorProvider = { primaryTint },
      onTap = ::onCellTap,
      onLongPress = ::onCellLongPress,
      selectionIndexOf = { item ->
        val idx = selection.indexOf(item.id)
        if (idx < 0) null else idx + 1
      },
    )
    grid.layoutManager = GridLayoutManager(this, columns)
    grid.adapter = adapter
    // No item animations run, so refreshSelection rebinds cells without a change animation.
    grid.itemAnimator = null
    // A background that applyTheme gave the grid stays; otherwise the grid takes pp_background.
    if (grid.background == null) grid.setBackgroundColor(backgroundColor)
    grid.addItemDecoration(object : RecyclerView.ItemDecoration() {
      override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Thin gap between cells.
        val gap = view.resources.displayMetrics.density.toInt()
        // The gap goes on the right and bottom only; density is truncated, so 2.75 gives 2 px.
        outRect.set(0, 0, gap, gap)
      }
    })

    albumDropdown = AlbumDropdown(
      overlay = findViewById(R.id.pp_album_overlay),
      list = findViewById(R.id.pp_album_list),
      loader = loader,
      kind = kind,
      onSelected = ::onAlbumSelected,
      onArrowAnimate = { expanded ->
        findViewById<ImageView>(R.id.pp_album_arrow)
          .animate()
          .rotation(if (expanded) 180f else 0f)
          .setDuration(180)
          .start()
      },
    )

    findViewById<TextView>(R.id.pp_cancel).setOnClickListener { cancelAndFinish() }
    findViewById<View>(R.id.pp_album_switch).setOnClickListener { albumDropdown.toggle() }

    val bottomBar = findViewById<FrameLayout>(R.id.pp_bottom_bar)
    // The confirm bar only appears in multi-select mode; single select finishes on tap.
    bottomBar.visibility = if (isMultiSelect) View.VISIBLE else View.GONE
    findViewById<TextView>(R.id.pp_confirm).setOnClickListener { confirm() }

    val allLabel = getString(if (kind == MediaKind.VIDEO) R.string.pp_album_all_videos else R.string.pp_album_all_images)
    findViewById<TextView>(R.id.pp_album_title).text = allLabel

    loadMedia(allLabel)
  }

  private fun loadMedia(allLabel: String) {
    val progress = findViewById<ProgressBar>(R.id.pp_loading)
    val empty = findViewById<TextView>(R.id.pp_empty)
    // The coroutine is tied to the activity lifecycle. The progress bar stays visible until the IO
    // block, including its nested main-thread part, has returned.
    lifecycleScope.launch {
      progress.visibility = View.VISIBLE
      empty.visibility = View.GONE
      withContext(Dispatchers.IO) {
        allItems = repository.queryAll(kind)
        val albums = repository.queryAlbums(kind, allLabel)
        withContext(Dispatchers.Main) {
          for (item in allItems) itemsById[item.id] = item
          albumDropdown.submit(albums)
          // Selecting the first album fills visibleItems, which the empty-state check after the IO
          // block relies on.
          onAlbumSelected(albums.first())
        }
      }
      progress.visibility = View.GONE
      if (visibleItems.isEmpty()) empty.visibility = View.VISIBLE
    }
  }

  private fun onAlbumSelected(album: Album) {
    findViewById<TextView>(R.id.pp_album_title).text = album.name
    // A null bucketId stands for the whole library; other albums keep only items with a matching
    // bucketId.
    visibleItems = if (album.bucketId == null) allItems else allItems.filter { it.bucketId == album.bucketId }
    adapter.submit(visibleItems)
    // The grid returns to the top so a newly chosen album does not open scrolled partway.
    findViewById<RecyclerView>(R.id.pp_grid).scrollToPosition(0)
  }

  private fun onCellTap(item: MediaItem) {
    if (selectionLimit == 1) {
      // Single-select short-circuit: tap immediately finishes the picker. No bottom bar on screen.
      finishWith(listOf(item))
      return
    }
    val dirty = ArrayList<Long>()
    // Selection is a toggle: tapping a selected cell removes it, and tapping an unselected one
    // adds it if the limit allows.
    if (selection.contains(item.id)) {
      // Deselecting re-numbers the remaining cells, so refresh the deselected cell and every
      // cell still selected.
      selection.remove(item.id)
      dirty += item.id
      dirty += selection
    } else if (selection.size >= selectionLimit) {
      Toast.makeText(this, getString(R.string.pp_limit_reached, selectionLimit), Toast.LENGTH_SHORT).show()
      return
    } else {
      selection.add(item.id)
      dirty += item.id
    }
    // Only the ids in dirty are rebound, which is enough because only those cells' badges change.
    adapter.refreshSelection(dirty)
    updateConfirmButton()
  }

  private fun onCellLongPress(item: MediaItem) {
    PreviewOverlay.show(this, item, kind)
  }

  private fun updateConfirmButton() {
    val button = findViewById<TextView>(R.id.pp_confirm)
    button.isEnabled = selection.isNotEmpty()
    // The label shows the count, for example the confirm text followed by "(3)" for three picks.
    button.text = if (selection.isEmpty()) getString(R.string.pp_confirm)
    else "${getString(R.string.pp_confirm)}(${selection.size})"
  }

  private fun confirm() {
    if (selection.isEmpty()) return
    // mapNotNull drops any id with no loaded item; the result keeps selection order.
    val chosen = selection.mapNotNull { itemsById[it] }
    finishWith(chosen)
  }

  private fun finishWith(items: List<MediaItem>) {
    val data = Intent().apply {
      // URIs and names are two parallel lists in the same order, and a null display name becomes
      // an empty string.
      putStringArrayListExtra(RESULT_URIS, ArrayList(items.map { it.contentUri.toString() }))
      putStringArrayListExtra(RESULT_NAMES, ArrayList(items.map { it.displayName.orEmpty() }))
    }
    setResult(RESULT_OK, data)
    finish()
  }

  private fun cancelAndFinish() {
    setResult(RESULT_CANCELED)
    finish()
  }

  /**
   * Every exit path, confirm, tap or cancel, ends here, so the slide-down exit animation always
   * plays.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.pp_stay, R.anim.pp_slide_out_down)
  }

  /** Resolve hex strings from the caller and apply them over the default colors at runtime.
   * Missing or unparseable values keep the static resource defaults. */
  private fun applyTheme(theme: PickerThemeColors) {
    // runCatching turns a string that parseColor rejects into null, so that role keeps its
    // resource default.
    fun parse(value: String?): Int? =
      value?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    parse(theme.background)?.let { color ->
      window.decorView.setBackgroundColor(color)
      findViewById<RecyclerView>(R.id.pp_grid).setBackgroundColor(color)
      window.statusBarColor = color
      window.navigationBarColor = color
    }

    parse(theme.surface)?.let { color ->
      findViewById<View>(R.id.pp_toolbar).setBackgroundColor(color)
      findViewById<View>(R.id.pp_bottom_bar).setBackgroundColor(color)
      findViewById<RecyclerView>(R.id.pp_album_list).setBackgroundColor(color)
    }

    parse(theme.foreground)?.let { color ->
      findViewById<TextView>(R.id.pp_cancel).setTextColor(color)
      findViewById<TextView>(R.id.pp_album_title).setTextColor(color)
      findViewById<TextView>(R.id.pp_confirm).setTextColor(color)
    }

    parse(theme.secondary)?.let { color ->
      findViewById<ImageView>(R.id.pp_album_arrow).setColorFilter(color)
      findViewById<TextView>(R.id.pp_empty).setTextColor(color)
    }

    parse(theme.primary)?.let { color ->
      findViewById<ProgressBar>(R.id.pp_loading).indeterminateTintList = ColorStateList.valueOf(color)
      findViewById<TextView>(R.id.pp_confirm).backgroundTintList = ColorStateList.valueOf(color)
      // Stored for the adapter, which reads it through primaryColorProvider when it binds cells.
      primaryTint = color
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Back first closes an open album dropdown and only cancels the picker when the dropdown is
    // hidden.
    if (findViewById<FrameLayout>(R.id.pp_album_overlay).visibility == View.VISIBLE) {
      albumDropdown.hide()
    } else {
      cancelAndFinish()
    }
  }

  /**
   * Keys shared with callers: three extras read on launch and two string lists returned with
   * RESULT_OK.
   */
  companion object {
    const val EXTRA_MEDIA_TYPE = "pp_media_type"
    const val EXTRA_SELECTION_LIMIT = "pp_selection_limit"
    const val EXTRA_THEME = "pp_theme"
    const val RESULT_URIS = "pp_uris"
    const val RESULT_NAMES = "pp_names"
  }
}
