package ixvilor.movil.simtrampeo;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Campo de fecha: al tocarlo abre un DatePickerDialog y muestra la fecha elegida como yyyy-MM-dd.
 */
public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener
{
	/**
	 * Shared by reading and writing the field, so the text the dialog parses is always in the
	 * format this view writes.
	 */
	SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");

	public DateDisplayPicker(Context context)
	{
		super(context);
		setAttributes();
	}

	public DateDisplayPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAttributes();
	}

	public DateDisplayPicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setAttributes();
	}

	private void setAttributes()
	{
		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDateDialog();
			}
		});
	}

	// Abre el diálogo en la fecha del campo, o en la de hoy si el campo no tiene una
	private void showDateDialog()
	{
		Calendar cal = Calendar.getInstance();
		try
		{
			// Empty or unparsable text throws ParseException and leaves cal on today's date.
			cal.setTime(formato.parse(getText().toString()));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// Calendar.MONTH is zero-based, as the dialog expects: 2026-01-10 opens on month 0.
		new DatePickerDialog(getContext(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		Calendar cal = Calendar.getInstance();
		// monthOfYear arrives zero-based, matching Calendar.set: 11 becomes December, written as
		// 12.
		cal.set(year, monthOfYear, dayOfMonth);
		setText(formato.format(cal.getTime()));
	}
}
