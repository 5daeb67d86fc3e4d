/*
 * Backs a chat ListView with the list handed to the constructor. getView inflates or reuses a row
 * and styles it by message direction. The line under each bubble shows the time, plus the
 * opponent's first name (set through setOpponent) for incoming messages or a tick for confirmed
 * outgoing ones. add and clear change the list without telling the view, so the caller notifies
 * the adapter afterwards.
 */
package com.lanvotor.app.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotor.app.R;
import com.lanvotor.app.objects.ChatMessage;
import com.lanvotor.app.objects.ChatUser;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The chat screen's messages, one row each: incoming on the left with the opponent's name,
 * outgoing on the right with a tick once the partner has confirmed it.
 */
public class ChatAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Kept as given and not copied, so add and clear change the caller's list.
	 */
	private final List<ChatMessage> chatMessages;
	/**
	 * May stay null; incoming rows then show only the time.
	 */
	private ChatUser opponent;

	public ChatAdapter(Context context, List<ChatMessage> chatMessages) {
		this.context = context;
		this.chatMessages = chatMessages;
	}

	public void setOpponent(ChatUser opponent) {
		this.opponent = opponent;
	}

	public void add(ChatMessage message) {
		chatMessages.add(message);
	}

	// Copies the messages, so a later clear() leaves the caller's list alone
	public void add(List<ChatMessage> messages) {
		chatMessages.addAll(messages);
	}

	public void clear() {
		chatMessages.clear();
	}

	@Override
	public int getCount() {
		return chatMessages.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it shifts when messages are inserted above.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the previous message's gravity, colour and info text, which is why
		// both branches below set all three.
		LinearLayout rowView = (LinearLayout) convertView;
		if (rowView == null) {
			rowView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.chat_message_row, parent, false);
		}
		TextView textMessage = (TextView) rowView.findViewById(R.id.chatmessagerow_textMessage);
		TextView textInfo = (TextView) rowView.findViewById(R.id.chatmessagerow_textInfo);

		ChatMessage message = getItem(position);
		// A null time leaves the info line without a time. Otherwise the time is written as
		// month/day/two-digit year and 24-hour time in the device locale, with a formatter made
		// for each row.
		String time = "";
		if (message.getTime() != null) {
			time = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault()).format(message.getTime());
		}
		textMessage.setText(message.getText());

		if (message.isIncoming()) {
			rowView.setGravity(Gravity.LEFT);
			textMessage.setBackgroundColor(0xFFE0E0E0);
			textInfo.setText((opponent != null ? opponent.userProfile.firstName + ", " : "") + time);
		} else {
			rowView.setGravity(Gravity.RIGHT);
			textMessage.setBackgroundColor(0xFFC8E6C9);
			// The tick is added only after the partner has confirmed the message.
			textInfo.setText(time + (message.isConfirmed() ? " \u2713" : ""));
		}
		return rowView;
	}
}
