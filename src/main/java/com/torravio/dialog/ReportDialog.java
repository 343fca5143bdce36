package com.torravio.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.ReportTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

/**
 * Reports a chapter: a reason and a description, sent by ReportTask, which closes this dialog.
 * The context must be an activity, for the task's progress dialog.
 */
public class ReportDialog extends AlertDialog {

	private static final String[] REASONS = {
		"Spam", "Offensive content", "Copyright infringement", "Adult content not marked", "Other"
	};

	public ReportDialog(final Context context, final int chapterId) {
		super(context);
		View form = LayoutInflater.from(context).inflate(R.layout.dialog_report);
		final Spinner reason = (Spinner) form.findViewById(R.id.spin_reason);
		ArrayAdapter<String> reasons = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, REASONS);
		reasons.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reason.setAdapter(reasons);
		final EditText description = (EditText) form.findViewById(R.id.et_report_description);

		setTitle("Report this chapter");
		setView(form);
		setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new ReportTask(NetworkUtilities.getCurrentAccount(context), context, chapterId,
						REASONS[reason.getSelectedItemPosition()], description.getText().toString(), dialog).execute();
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
	}
}
