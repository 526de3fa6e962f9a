package net.dallatix.physicstoolboxsuitepro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.File

/**
 * Shows a recorded CSV file, picked through MainActivity's load item: its name, the header row and one list row per
 * data row. The path comes as the argument "file".
 */
class FileViewerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_file_viewer, container, false)
        val path = arguments?.getString("file") ?: ""
        val header = root.findViewById<TextView>(R.id.file_header)
        root.findViewById<TextView>(R.id.file_name).text = File(path).name
        // The recorders write an empty first line, so blank lines are dropped.
        val lines = try {
            File(path).readLines(Charsets.UTF_8).filter { it.isNotBlank() }
        } catch (e: java.io.IOException) {
            header.setText(R.string.file_not_found)
            return root
        }
        if (lines.isEmpty()) {
            header.setText(R.string.file_empty)
            return root
        }
        // Recorders separate cells with ';' where the locale writes decimals with ','.
        val separator = if (lines[0].contains(";")) ";" else ","
        val cells = lines.map { it.split(separator).joinToString(" | ") }
        header.text = cells[0]
        root.findViewById<ListView>(R.id.file_rows).adapter =
                ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, cells.drop(1))
        return root
    }
}
