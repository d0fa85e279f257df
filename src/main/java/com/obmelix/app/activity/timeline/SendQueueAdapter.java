/*
 * Backs a list of queued outgoing timeline posts, showing each one's send state beside its type,
 * heading, text, image and creation time. Callers load items with addData, then change them by
 * local id or by row position; each change that finds its item calls notifyDataSetChanged so the
 * list redraws. getView tags each state icon with its row position, and one shared click listener
 * reads that tag back and passes it to the registered OnStateIconClick. Drawing the row content is
 * handed to static TimelineParser helpers.
 */
package com.obmelix.app.activity.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.TimeLine;
import com.obmelix.util.Log;

import java.util.ArrayList;

/*!
 * \class SendQueueAdapter
 * 类功能说明：“发送队列”列表的适配器类。
 */
public final class SendQueueAdapter extends BaseAdapter
{
	/*ArrayList中存放的Obj为TimeLine数据对象*/
	private final ArrayList<TimeLine> data = new ArrayList<TimeLine>();
	private final LayoutInflater layoutInflater;
    private final Drawable locationAt;	
    private final String[] timeline_type_entities;
    /**
     * The 220 default is always replaced in the constructor by a width derived from the screen.
     */
    private int elementImgSize = 220;
    private OnStateIconClick onIconClick;
    
	private static class ViewHolder
	{/*!<ViewHolder类用来快速显示list*/
		ImageView ivState;
		ImageView ivType;
		TextView tvTitle;
		ImageView ivContentPrefix;
		TextView tvContent;
		ImageView ivPic;
		TextView tvTime;
		TextView tvState;
	}
	
	interface OnStateIconClick
	{
		void onErrIconClick(int index);
	}
	
	public SendQueueAdapter(Context context)
	{
        layoutInflater = LayoutInflater.from(context);
        locationAt = context.getResources().getDrawable(R.drawable.icon_pin_red);
        // Drawables need bounds before they can be drawn inline; here the bounds match the pin's
        // intrinsic size.
        locationAt.setBounds(0, 0, locationAt.getIntrinsicWidth(), locationAt.getIntrinsicHeight());
        timeline_type_entities = context.getResources().getStringArray(R.array.entities_timeline_type);
        
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 100dp to pixels, and the 0.5 rounds on the int cast: at density 2.0 this is
        // 200.5, so a 720-pixel screen gives an image size of (int)519.5 = 519.
        float leftAndRigthMargin = 100*density +0.5f;  //!<图片宽度为屏幕宽度减去100dp的边距
        this.elementImgSize = (int)(Memory.screenWidth - leftAndRigthMargin);
       
	}

    public void setOnIconClick(OnStateIconClick onIconClick)
    {
    	this.onIconClick = onIconClick;
    }

    public void addData(ArrayList<TimeLine> timelineList)
    {
    	data.addAll(timelineList);
    	SendQueueAdapter.this.notifyDataSetChanged();
    }
    
    public void removeData(int index)
    {
    	// Unlike retryFailedItem, this has no range check, so an out-of-range index makes
    	// ArrayList.remove throw.
    	data.remove(index);
    	SendQueueAdapter.this.notifyDataSetChanged();
    }
    
    public void removeSendedItem(int localId)
    {
    	Log.i("SendQueueAdapter", "removeSendedItem " + localId);
    	// The for-each loop has no index, so the position is counted by hand. Removal waits until
    	// after the loop, because removing during iteration would throw
    	// ConcurrentModificationException. Only the first item with a matching id is removed, and
    	// an unknown id changes nothing.
    	boolean itemFinded = false;
    	int itemPos = 0;
        for(TimeLine entity : data) 
        {
        	if ( entity.getLocalId() == localId )
        	{
        		itemFinded = true;
        		break;
        	}
        	++itemPos;
        } 
        if ( itemFinded )
        {
        	data.remove(itemPos);
        	SendQueueAdapter.this.notifyDataSetChanged();
        }
   }
    
    public void updateSendingItem(int localId)
    {
    	boolean itemFinded = false;
    	int itemPos = 0;
        for(TimeLine entity : data) 
        {
        	if ( entity.getLocalId() == localId )
        	{
        	    // The status is changed on the stored object in place, so the redraw shows the new
        	    // state without replacing the item.
        	    entity.setStatusSending();
        	    itemFinded = true;
        	    break;
        	}
        	++itemPos;
        }
        if ( itemFinded )
        {
        	SendQueueAdapter.this.notifyDataSetChanged();
        }
    }
    
    public void retryFailedItem(int index)
    {
    	// An index outside the list is ignored quietly.
    	if ( index >= 0 && index < this.data.size() )
    	{
    		this.data.get(index).setStatusWait();
    		SendQueueAdapter.this.notifyDataSetChanged();
    	}
    }
    
	@Override
	public int getCount()
	{
		return this.data.size();
	}
	
	@Override
	public TimeLine getItem(int position)
	{
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift when items are removed and do not stay tied to a post.
		return position;
	}

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
    	final ViewHolder holder;
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.sendqueue_item, null);

            holder = new ViewHolder();
            holder.ivState = (ImageView)convertView.findViewById(R.id.ivState);
            // The listener is attached only once, when the row is first inflated. Because rows are
            // recycled, the position tag below must be reset on every bind.
            holder.ivState.setOnClickListener(ivStateClick);
            holder.ivType = (ImageView)convertView.findViewById(R.id.ivType);
            holder.ivPic = (ImageView)convertView.findViewById(R.id.ivPic);
            holder.tvState = (TextView)convertView.findViewById(R.id.tvState);
            holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
            holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
            holder.ivContentPrefix = (ImageView)convertView.findViewById(R.id.ivContentPrefix);
            holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.ivState.setTag(Integer.valueOf(position));
        
        // The content image width is set as static state before each row is drawn.
        TimelineParser.setContentImageWidth(elementImgSize);
        TimeLine entity = getItem(position); 
        // Status 2 is shown as sending and 3 as failed. Every other value falls to default and is
        // shown as waiting.
        switch(entity.getSendingStatus())
        {
        default:
        	holder.ivState.setImageResource(R.drawable.icon_send);
        	holder.tvState.setText(R.string.status_wait);
        	break;
        case 2:
        	holder.ivState.setImageResource(R.drawable.icon_sending);
        	holder.tvState.setText(R.string.status_sending);
        	break;
        case 3:
        	holder.ivState.setImageResource(R.drawable.icon_errors);
        	holder.tvState.setText(R.string.status_fail);
        	break;
        }
        
        TimelineParser.setTypeIcon(holder.ivType, entity);
        TimelineParser.setTimelineHeadText(entity, holder.tvTitle, timeline_type_entities, locationAt);
        TimelineParser.setContentText(entity.getContent(), holder.tvContent, holder.ivContentPrefix);
        TimelineParser.setAsyncTimelineImage(holder.ivPic, entity.getImagesPhonePicUrl());
    	TimelineParser.displayCreateTime(entity, holder.tvTime);
        
        return convertView;
    }
    
    private final View.OnClickListener ivStateClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(onIconClick!=null)
            {
            	int index = (Integer)view.getTag();
            	// The list may have shrunk since the row was bound, so the stored position is
            	// checked again before it is passed on.
            	if ( index>=0 && index < data.size() )
            	{
            		onIconClick.onErrIconClick(index);
            	}
            }
        }
    };	
    
}
