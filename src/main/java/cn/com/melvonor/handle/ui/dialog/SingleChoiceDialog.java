/*
 * Shows a bottom-anchored, full-width single-choice list of names, where names[i] is paired with
 * codes[i]. newInstance checks and stores the arrays, the preselected code and the listener.
 * onCreateView checks the row whose code matches, and a tap reports position, code and name to the
 * listener, then dismisses.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.melvonor.handle.R;

/**
 * 单选
 */
public class SingleChoiceDialog
  extends BaseSheetDialogFragment
{

	private SingleChoiceDialog.OnChoiceSelectedListener listener;

	private String title;
	private String[] codes;
	private String[] names;
	private String selectedCode;

	/**
	 * A null array or a length mismatch throws. Two empty arrays pass and give an empty list.
	 * cancelable is stored here and applied in onCreateView.
	 */
	public static SingleChoiceDialog newInstance(String title, String codes[], String names[], String selectedCode, boolean cancelable,
												 OnChoiceSelectedListener listener)
	{
		if (codes == null || names == null || codes.length != names.length)
		{
			throw new IllegalArgumentException("codes 与 names 都不能为空，且长度必须一致！");
		}

		SingleChoiceDialog dialog = new SingleChoiceDialog();
		dialog.title = title;
		dialog.codes = codes;
		dialog.names = names;
		dialog.selectedCode = selectedCode;
		dialog.cancelable = cancelable;
		dialog.listener = listener;
		return dialog;
	}

	/**
	 * Linear search that returns the first matching index, or -1. TextUtils.equals treats two
	 * nulls as equal, so a null selectedCode matches a null code. Example: codes {"A","B"} with
	 * "B" returns 1.
	 */
	private int indexOfCode(String code)
	{
		for (int i = 0; i < codes.length; i++)
		{
			if (TextUtils.equals(codes[i], code))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_single_choice, container);
		ListView ls = (ListView) v.findViewById(R.id.list_single_choice);
		ls.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The adapter shows names, so list position i indexes both codes and names in the click
		// handler.
		ls.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));

		int selected = indexOfCode(selectedCode);
		if (selected != -1)
		{
			ls.setItemChecked(selected, true);
		}
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// With no listener, a tap only dismisses the dialog.
				if (listener != null)
				{
					listener.onChoiceSelected(position, codes[position], names[position]);
				}
				dismiss();
			}
		});
		setCancelable(cancelable);
		// full width, anchored at the bottom of the screen
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		return v;
	}

	public interface OnChoiceSelectedListener
	{
		public void onChoiceSelected(int position, String code, String name);
	}
}
