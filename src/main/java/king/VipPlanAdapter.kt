package king

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.VipActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The VIP plans as cards (title and price); the selected one stands out. A tap goes to [listener]. */
class VipPlanAdapter(private val listener: VipPlanClickListener) : RecyclerView.Adapter<VipPlanAdapter.Holder>() {
    var items = listOf<VipPlan>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvVipPlanTitle)
        val price: TextView = view.findViewById(R.id.tvVipPlanPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_vip_plan, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val plan = items[position]
        holder.title.text = plan.title
        holder.price.text = plan.price
        holder.itemView.isSelected = plan.selected
        holder.itemView.setOnClickListener { listener(plan) }
    }
}

/** A tapped plan becomes the only selected one. */
class VipPlanClickListener(private val activity: VipActivity) : (VipPlan) -> Unit {
    override fun invoke(plan: VipPlan) {
        activity.payWays.forEach { it.selected = it === plan }
        activity.payWayAdapter.notifyDataSetChanged()
    }
}

/** Space between the plan cards. */
class VipPlanItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = BitmapViewUtils.dpToPx(8f)
    }
}

/** Each time the VIP screen shows: the VIP state is read again (the user may have signed in meanwhile). */
class VipResumeTask(
    private val activity: VipActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.vipViewModel.loadVipInfo()
}
