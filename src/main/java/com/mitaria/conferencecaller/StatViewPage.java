/*
 * Builds one statistics table as a fragment page, using a stat type fixed at creation (0 by
 * conference name, 1 by date, 2 by month, 3 by week). FillStatTable stores the year, month and
 * sort type, asks the database helper for a cursor, and FillStatByDate rebuilds the table from a
 * header row plus one row per cursor row. The page fills itself when its view is created, and the
 * hosting activity calls FillStatTable again whenever the range or tab changes. Stat type, year,
 * month and sort type are kept in the saved-state bundle.
 */
package com.mitaria.conferencecaller;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Locale;

public class StatViewPage extends Fragment
{
  /**
   * Chosen by the "iStatType" argument and overridden by saved state; it selects both the database
   * query and how the first column is shown.
   */
  private int m_iStatType;
  /**
   * Root of the inflated page; FillStatByDate finds the table inside it, so it must be set before
   * any fill.
   */
  private ScrollView m_FragmentLayout;
  private int m_iYear;
  private int m_iMonth;
  private int m_iSortType;
  /**
   * Data rows alternate these colours, starting with LTGRAY on the first data row; the header row
   * always uses WHITE.
   */
  private int[] colors = new int[]{Color.LTGRAY, Color.WHITE};
  private DatabaseHelper m_oDBHelper = null;

  public StatViewPage()
  {
    m_iSortType = 1;
  }

  /**
   * Adds the header row: a first-column title chosen by page type (blank for an unknown type),
   * then the "# calls", "Avg" and "Total" titles. Errors are recorded and leave the table without
   * a header.
   */
  private void CreateTableHeader(int iPageType, TableLayout oStatTable)
  {
    String sHeaderName;
    TableRow oTableRow;
    TableRow.LayoutParams oTableRP;
    TextView oCell;

    try
    {
      oTableRow = new TableRow(getActivity());
      oTableRow.setBackgroundColor(colors[1]);

      oCell = new TextView(getActivity());
      switch (iPageType)
      {
        case 0:
          sHeaderName = "Conf Name";
          break;
        case 1:
          sHeaderName = "Date";
          break;
        case 2:
          sHeaderName = "Month";
          break;
        case 3:
          sHeaderName = "Week";
          break;
        default:
          sHeaderName = "";
          break;
      }
      oCell.setText(sHeaderName);
      oCell.setTextColor(Color.BLACK);
      oCell.setGravity(Gravity.START);
      oCell.setPadding(3, 3, 3, 3);
      oTableRow.addView(oCell);

      oCell = new TextView(getActivity());
      oCell.setText("# calls");
      oCell.setTextColor(Color.BLACK);
      oCell.setGravity(Gravity.CENTER_HORIZONTAL);
      oTableRow.addView(oCell);

      oCell = new TextView(getActivity());
      oCell.setText("Avg");
      oCell.setTextColor(Color.BLACK);
      oCell.setGravity(Gravity.CENTER_HORIZONTAL);
      oTableRow.addView(oCell);

      oCell = new TextView(getActivity());
      oCell.setText("Total");
      oCell.setTextColor(Color.BLACK);
      oCell.setGravity(Gravity.CENTER_HORIZONTAL);
      oTableRow.addView(oCell);

      oTableRP = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      oStatTable.addView(oTableRow, oTableRP);
    }
    catch (Exception e)
    {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Clears the table and rebuilds it from the cursor, returning the cursor's row count. A null
   * cursor returns 0 and leaves the table as it was. The caller owns the cursor and closes it.
   */
  private int FillStatByDate(Cursor oFilledDataSet, int iPageType)
  {
    TableRow oTableRow;
    TableRow.LayoutParams oTableRP;
    TextView oCell;
    Calendar cal;
    String sDate;
    String sAntal;
    String sAvg = "";
    long iAvg = 0;
    int iRow = 0;
    String sDuration = "";
    long iDuration;

    int icolConfName, icolDate, icolAntal, icolAvg, icolDuration;
    int iCount = 0;

    if (oFilledDataSet == null)
    {
      return 0;
    }

    // Column positions are looked up once by name and reused for every row.
    icolDate = oFilledDataSet.getColumnIndex("dtDate");
    icolConfName = oFilledDataSet.getColumnIndex("sName");
    icolAntal = oFilledDataSet.getColumnIndex("iAntal");
    icolAvg = oFilledDataSet.getColumnIndex("iAvg");
    icolDuration = oFilledDataSet.getColumnIndex("iDuration");

    try
    {
      iCount = oFilledDataSet.getCount();

      cal = Calendar.getInstance();
      TableLayout oStatTable = m_FragmentLayout.findViewById(R.id.statTab);
      oStatTable.removeAllViews();
      CreateTableHeader(iPageType,oStatTable);

      // moveToFirst runs before the count check, and the do-while then visits every row once,
      // ending when moveToNext returns false.
      oFilledDataSet.moveToFirst();
      if (iCount > 0)
      {
        do
        {
          oTableRow = new TableRow(getActivity());
          oTableRow.setBackgroundColor(colors[iRow % colors.length]);

          oCell = new TextView(getActivity());
          // Each cell is read in its own try block, so a failed read leaves only that cell empty,
          // is recorded, and the row is still added.
          switch (iPageType)
          {
            case 0:
              // Conf Name
              try
              {
                sDate = oFilledDataSet.getString(icolConfName);
              }
              catch (Exception e)
              {
                sDate = "";
                FirebaseCrashlytics.getInstance().recordException(e);
              }
              break;
            case 1:
              // Date
              try
              {
                sDate = oFilledDataSet.getString(icolDate);
              }
              catch (Exception e)
              {
                sDate = "";
                FirebaseCrashlytics.getInstance().recordException(e);
              }
              break;
            case 2:
              // Month
              try
              {
                sDate = oFilledDataSet.getString(icolDate);
                // The column holds a 1-based month number; only the month is used, so "3" becomes
                // "March" in the default locale.
                cal.set(2010, Integer.parseInt(sDate) - 1, 10);
                sDate = String.format("%tB", cal);
              }
              catch (Exception e)
              {
                sDate = "";
                FirebaseCrashlytics.getInstance().recordException(e);
              }
              break;
            case 3:
              // Week
              try
              {
                sDate = oFilledDataSet.getString(icolDate);
                // The stored week value is shown one higher, e.g. "0" is shown as "1".
                sDate = String.format(Locale.getDefault(),"%d", Integer.parseInt(sDate) + 1);
              }
              catch (Exception e)
              {
                sDate = "";
                FirebaseCrashlytics.getInstance().recordException(e);
              }
              break;
            default:
              sDate = "";
              break;
          }
          oCell.setText(sDate);
          oCell.setTextColor(Color.BLACK);
          oCell.setGravity(Gravity.START);
          oCell.setPadding(3, 3, 3, 3);
          oTableRow.addView(oCell);

          oCell = new TextView(getActivity());
          sAntal = "";
          try
          {
            sAntal = String.format(Locale.getDefault(),"%d", oFilledDataSet.getInt(icolAntal));
          }
          catch (Exception e)
          {
            sAntal = "";
            FirebaseCrashlytics.getInstance().recordException(e);
          }
          oCell.setText(sAntal);
          oCell.setTextColor(Color.BLACK);
          oCell.setGravity(Gravity.CENTER_HORIZONTAL);
          oTableRow.addView(oCell);

          oCell = new TextView(getActivity());
          sAvg = "";
          try
          {
            iAvg = oFilledDataSet.getLong(icolAvg);
            // Seconds as hh:mm:ss, e.g. 3725 gives 01:02:05.
            sAvg = String.format(Locale.getDefault(),"%02d:%02d:%02d", iAvg / 3600, (iAvg % 3600) / 60, (iAvg % 60));
          }
          catch (Exception e)
          {
            sAvg = "";
            FirebaseCrashlytics.getInstance().recordException(e);
          }
          oCell.setText(sAvg);
          oCell.setTextColor(Color.BLACK);
          oCell.setGravity(Gravity.CENTER_HORIZONTAL);
          oTableRow.addView(oCell);

          oCell = new TextView(getActivity());
          sDuration = "";
          try
          {
            iDuration = oFilledDataSet.getLong(icolDuration);
            // Only totals above one day get a day count: 90061 gives "1d 01:01:01", while exactly
            // 86400 falls to the else branch and shows "24:00:00".
            if (iDuration > (24 * 60 * 60))
            {
              // more than 24h
              sDuration = String.format(Locale.getDefault(),"%dd %02d:%02d:%02d"
                , iDuration / 86400
                , (iDuration % 86400) / 3600
                , (iDuration % 3600) / 60
                , (iDuration % 60));
            }
            else
            {
              // <24h
              sDuration = String.format(Locale.getDefault(),"%02d:%02d:%02d", iDuration / 3600, (iDuration % 3600) / 60, (iDuration % 60));
            }
          }
          catch (Exception e)
          {
            sDuration = "";
            FirebaseCrashlytics.getInstance().recordException(e);
          }
          oCell.setText(sDuration);
          oCell.setTextColor(Color.BLACK);
          oCell.setGravity(Gravity.CENTER_HORIZONTAL);
          oTableRow.addView(oCell);

          oTableRP = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
          oStatTable.addView(oTableRow, oTableRP);

          iRow++;
        } while (oFilledDataSet.moveToNext());
      }
    }
    catch (Exception e)
    {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    // This is the cursor's count even if building the rows stopped early on an exception.
    return iCount;
  }

  /**
   * Creates a page with its stat type in the arguments, so the type survives the fragment being
   * recreated by the framework.
   */
  public static StatViewPage newInstance(int iStatType)
  {
    StatViewPage oFragment = new StatViewPage();
    // supply index input as an argument
    Bundle args = new Bundle();
    args.putInt("iStatType", iStatType);
    oFragment.setArguments(args);
    return oFragment;
  }

  /**
   * Stores the range and sort type first, so they are saved even when no database helper exists
   * and nothing is loaded.
   */
  public int FillStatTable(int iYear, int iMonth, int iSortType)
  {
    int iCount = 0;
    Cursor oFilledDataSet = null;
    m_iYear = iYear;
    m_iMonth = iMonth;
    m_iSortType = iSortType;

    try
    {
      // The helper is taken in onCreate; without it the table is left unchanged and 0 is returned.
      if (m_oDBHelper != null)
      {
        // Get statistics from DB
        oFilledDataSet = m_oDBHelper.GetStatForAllConfNbrs(m_iStatType, m_iYear, m_iMonth, m_iSortType);
        iCount = FillStatByDate(oFilledDataSet, m_iStatType);
      }
    }
    catch (Exception ex)
    {
      FirebaseCrashlytics.getInstance().recordException(ex);

      Toast.makeText(getActivity(), "FillStatTable " + ex.getMessage(), Toast.LENGTH_SHORT).show();
    }
    finally
    {
      // close dataset
      if (oFilledDataSet != null)
        oFilledDataSet.close();
    }
    return iCount;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Needs the hosting activity's application to be ConferanceCallerApp; the cast fails
    // otherwise.
    m_oDBHelper = ((ConferanceCallerApp)getActivity().getApplication()).getDatabaseHelper();

    if (getArguments() != null)
      m_iStatType = getArguments().getInt("iStatType", 0);

    // read variables from previous life
    if (savedInstanceState != null)
    {
      // Saved state takes precedence over the creation argument.
      m_iStatType = savedInstanceState.getInt("iStatType");
      m_iYear = savedInstanceState.getInt("iYear");
      m_iMonth = savedInstanceState.getInt("iMonth");
      m_iSortType = savedInstanceState.getInt("iSortType");
    }
    else
    {
      // first life
      m_iYear = Calendar.getInstance().get(Calendar.YEAR);
      // Defaults to the current month, 1-based, until the activity pushes its own range.
      m_iMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
  {
    // With no container no view is built and nothing is filled.
    if (container == null)
    {
      return null;
    }

    // The layout must be in place before FillStatTable, because the table rows are written into
    // it.
    m_FragmentLayout = (ScrollView)inflater.inflate(R.layout.statview_page, container, false);
    FillStatTable(m_iYear, m_iMonth, m_iSortType);
    return m_FragmentLayout;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {

    // Block exception
    try
    {
      super.onSaveInstanceState(bundle);
    }
    catch (Exception ignored)
    {
    }

    // Save current instance of all variables
    try
    {
      // Keys match those read back in onCreate.
      bundle.putInt("iStatType", m_iStatType);
      bundle.putInt("iYear", m_iYear);
      bundle.putInt("iMonth", m_iMonth);
      bundle.putInt("iSortType", m_iSortType);
    }
    catch (Exception ignored)
    {
    }
  }
}
