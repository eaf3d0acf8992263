/*
 * Parses a numeric ARFF file into in-memory instances: @attribute lines declare columns in order,
 * and each non-comment line after @data becomes one DataInstance. Every call to loadFromFile
 * starts a fresh data list; getData returns null before the first load.
 */
package org.lantetix.ngs.core.io.fileio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.lantetix.ngs.core.streams.Attribute;
import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.DataInstance;
import org.lantetix.ngs.core.streams.Instance;
import org.lantetix.ngs.core.streams.LoadedDataList;

/**
 * Reads an ARFF file with numeric attributes: @relation, @attribute name numeric|real|integer,
 * then @data rows of comma-separated values. Lines starting with % are comments.
 */
public class ArffReader {
    private LoadedDataList<Instance> data;

    public void loadFromFile(String path) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read ARFF file " + path, e);
        }
        List<Attribute> list = new ArrayList<>();
        // Attributes keeps this list, which later @attribute lines fill, so all instances share
        // one complete attribute set.
        Attributes atts = new Attributes(list);
        data = new LoadedDataList<>(atts);
        boolean inData = false;
        for (String line : lines) {
            line = line.trim();
            String lower = line.toLowerCase();
            if (line.isEmpty() || line.startsWith("%")) {
                continue;
            } else if (inData) {
                String[] fields = line.split(",");
                // Values are read for the declared attributes only: extra fields are ignored, a
                // short row throws an index error and a non-numeric value a NumberFormatException.
                double[] values = new double[list.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = Double.parseDouble(fields[i].trim());
                data.add(new DataInstance(atts, values));
            } else if (lower.startsWith("@attribute")) {
                // The limit of three keeps everything after the name as the type, so a nominal
                // declaration such as {a,b} reaches the check below whole and is rejected.
                String[] parts = line.split("\\s+", 3);
                if (!parts[2].trim().toLowerCase().matches("numeric|real|integer"))
                    throw new IllegalArgumentException("ARFF attribute " + parts[1] + " is " + parts[2].trim() + "; only numeric attributes can be read");
                list.add(new Attribute(list.size(), parts[1]));
            } else if (lower.startsWith("@data")) {
                inData = true;
            }
        }
    }

    public LoadedDataList<Instance> getData() {
        return data;
    }
}
