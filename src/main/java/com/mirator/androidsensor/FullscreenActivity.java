/*
 * Runs a dashboard screen that shows live readings from the application's shared sensor services.
 * It uses small MPAndroidChart line charts, a Google map of the GPS track and a row of text
 * readouts. onCreate configures each chart with empty datasets in a fixed order and requests the
 * map; the map overlays are created later in onMapReady. loadHistoricData overrides the base
 * activity's hook and reads the 100-slot buffers held by MyApplication. It appends only samples
 * newer than the inherited lastUpdate timestamp, and on slow updates it also refreshes the map,
 * barometer, step, CPU, network and text readouts. Tapping a tile or the map opens a detail
 * activity through navigateToSensorActivity.
 */
package com.mirator.androidsensor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mirator.androidsensor.helpers.Utilities;
import com.mirator.androidsensor.sensors.BatteryLevel;
import com.mirator.androidsensor.sensors.GPSMeter;
import com.mirator.androidsensor.sensors.HumidityMeter;
import com.mirator.androidsensor.sensors.MemoryUsageMeter;
import com.mirator.androidsensor.sensors.SignalStrength;
import com.mirator.androidsensor.sensors.TemperatureMeter;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Extends SensorActivity, which supplies the lastUpdate field, navigateToSensorActivity and the
 * loadHistoricData hook overridden here. Implements OnMapReadyCallback so that getMapAsync in
 * onCreate hands the map back to onMapReady.
 */
public class FullscreenActivity extends SensorActivity implements OnMapReadyCallback {
    private LineChart mChartAccelerometer;
    private LineChart mChartMagneticField;
    private LineChart mChartGyroscopeMeter;
    private LineChart mChartProximityMeter;
    private TextView textViewTime;
    private LineChart mChartLightMeter;
    private LineChart mChartSound;
    private LineChart mChartCPU;
    private LineChart mChartStepCounter;
    private LineChart mChartNetworkUsage;
    /**
     * Null until onMapReady runs; the slow-update branch checks it before touching locationCircle,
     * locationMarker or polyLine, which are created in that same callback.
     */
    private GoogleMap mMap;
    private Circle locationCircle;
    private Marker locationMarker;
    private Polyline polyLine;
    /**
     * Counts slow refreshes. When it is 2 modulo 5 (the 2nd, 7th, 12th slow call and so on), the
     * unsupported labels and the N/A texts for steps and compass are rewritten, so those views are
     * touched on one slow update in five.
     */
    private int slowUpdateCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the setup methods run, because each of them looks up its
        // chart with findViewById.
        setContentView(R.layout.activity_fullscreen);

        // Looked up once here; loadHistoricData null-checks it before writing the clock text.
        textViewTime = findViewById(R.id.textViewAdditionalTime);

        // Each setup call gives its chart a LineData whose datasets are added in a fixed order.
        // loadHistoricData later addresses them by position: 0 for x or dbplus, 1 for y or
        // dbminus, 2 for z.
        setupAccelerometer();
        setupSoundMeter();
        setupMagneticFieldMeter();
        setupLightMeter();
        setupGyroscopeMeter();
        setupProximityMeter();
        setupCPUMeter();
        setupStepCounterMeter();
        setupNetworkUsageMeter();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously and onMapReady is called later, so any refresh that runs
        // before then sees mMap as null and skips map drawing.
        mapFragment.getMapAsync(this);

        setupAds();
    }

    /**
     * Creates the three overlays that loadHistoricData later moves: a translucent accuracy circle,
     * a hidden position marker and an empty track polyline.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        // Initial location circle and marker until the first GPS reading arrives
        LatLng initialPosition = new LatLng(-33.90001, 18.85579);
        // The 5.6 metre radius is only the starting size; each slow update with a fix resets it to
        // that fix's accuracy plus 30.
        locationCircle = mMap.addCircle(new CircleOptions()
                .center(initialPosition)
                .radius(5.6)
                .strokeWidth(0)
                .strokeColor(Color.WHITE)
                .fillColor(Color.argb(100, 43, 156, 255))
        );

        // Starts hidden so no dot shows at the placeholder position; the first slow update with
        // GPS data moves it to the newest fix and makes it visible. The 0.5, 0.5 anchor centres
        // the icon on the coordinate.
        locationMarker = mMap.addMarker(new MarkerOptions().position(initialPosition).visible(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.bluecircle)).anchor(0.5f, 0.5f));
        // Created with no points; setPoints later replaces the whole track on each slow update.
        polyLine = mMap.addPolyline(new PolylineOptions().color(Color.rgb(172, 134, 44)));

        // With every gesture off, the map cannot be panned or zoomed by hand. The camera is driven
        // only by the bounds fit in loadHistoricData, and taps go to the click listeners below.
        mMap.getUiSettings().setAllGesturesEnabled(false);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                mapClick();
                // Returning true consumes the marker tap, so the map's default marker handling
                // does not run and only mapClick acts.
                return true;
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                mapClick();
            }
        });

        // The style is a JSON string resource parsed by MapStyleOptions.
        mMap.setMapStyle(new MapStyleOptions(getResources().getString(R.string.style_json)));
    }
    /**
     * Opens the accelerometer detail screen through the inherited navigateToSensorActivity; the
     * tapped View argument is not used.
     */
    public void accelerometerClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), AccelerometerActivity.class);
        View sharedView = findViewById(R.id.chartmain);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    /**
     * Handles six sensor services. For each, it clears the overlay label when the service reports
     * support and shows the not-supported message otherwise. loadHistoricData calls it only on one
     * slow update in five.
     */
    private void drawUnsupportedLabels() {
        TextView textViewAccelermeterUnsupported = findViewById(R.id.textViewAccelerometerUnsupported);
        if (((MyApplication) getApplication()).accelerometerService.supported) {
            textViewAccelermeterUnsupported.setText("");
        } else {
            textViewAccelermeterUnsupported.setText(R.string.notSupportedMessage);
        }

        TextView textViewLightMeterUnsupported = findViewById(R.id.textViewLightMeterUnsupported);
        if (((MyApplication) getApplication()).lightService.supported) {
            textViewLightMeterUnsupported.setText("");
        } else {
            textViewLightMeterUnsupported.setText(R.string.notSupportedMessage);
        }

        TextView textViewSoundMeterUnsupported = findViewById(R.id.textViewSoundMeterUnsupported);
        if (((MyApplication) getApplication()).soundMeterService.supported) {
            textViewSoundMeterUnsupported.setText("");
        } else {
            textViewSoundMeterUnsupported.setText(R.string.notSupportedMessage);
        }

        TextView textViewGyroscopeUnsupported = findViewById(R.id.textViewGyroscopeUnsupported);
        if (((MyApplication) getApplication()).gyroscopeMeterService.supported) {
            textViewGyroscopeUnsupported.setText("");
        } else {
            textViewGyroscopeUnsupported.setText(R.string.notSupportedMessage);
        }


        TextView textViewMagneticFieldUnsupported = findViewById(R.id.textViewMagneticFieldUnsupported);
        if (((MyApplication) getApplication()).magneticFieldService.supported) {
            textViewMagneticFieldUnsupported.setText("");
        } else {
            textViewMagneticFieldUnsupported.setText(R.string.notSupportedMessage);
        }

        TextView textViewProximityMeterUnsupported = findViewById(R.id.textViewProximityMeterUnsupported);
        if (((MyApplication) getApplication()).proximityMeterService.supported) {
            textViewProximityMeterUnsupported.setText("");
        } else {
            textViewProximityMeterUnsupported.setText(R.string.notSupportedMessage);
        }
    }
    /**
     * Refreshes the views from MyApplication's buffers only when the newest accelerometer sample
     * (slot 99) has a time other than lastUpdate. If the two are equal, nothing is redrawn,
     * including the slow-update work. The slowUpdate flag adds the map, barometer, text readouts
     * and the step, CPU and network charts on top of the fast charts.
     */
    @Override
    protected void loadHistoricData(boolean slowUpdate) {

        // Slot in the 100-slot buffers of the first sample not yet plotted; 0 means replot the
        // whole buffer.
        int startIndex = 0;
        if (((MyApplication) getApplication()).accelerometerService.accelerometers.get(99).time != lastUpdate) {
            // Scans back from the newest slot for the last sample already plotted (time <=
            // lastUpdate). If lastUpdate equals the time at slot 96, the loop breaks at i = 96 and
            // startIndex becomes 97, so only slots 97, 98 and 99 are appended. Slot 0 is never
            // tested, so if no match is found startIndex stays 0.
            for (int i = 99; i > 0; i--) {
                if (((MyApplication) getApplication()).accelerometerService.accelerometers.get(i).time <= lastUpdate) {
                    startIndex = i + 1;
                    break;
                }
            }

            // Check if the entire arraylist needs to reload.
            if (startIndex > 99) {
                // startIndex reaches 100 only when slot 99 itself is not newer than lastUpdate,
                // which means the newest time went backwards; all 100 slots are then replotted.
                startIndex = 0;
                Log.d("xx", "Reloading from 0");

            }


            if (slowUpdate) {
                slowUpdateCount++;
                // Fires on counts 2, 7, 12 and so on, once per five slow updates.
                if (slowUpdateCount % 5 == 2) {
                    drawUnsupportedLabels();
                }

                if (mMap != null) {
                    // Map work needs at least one fix; with an empty buffer the circle, marker and
                    // track keep their previous state.
                    if (((MyApplication) getApplication()).gpsService.gpsMeters.size() > 0) {
                        LatLng p = new LatLng(((MyApplication) getApplication()).gpsService.gpsMeters.getLast().lat, ((MyApplication) getApplication()).gpsService.gpsMeters.getLast().lng);

                        locationCircle.setCenter(p);
                        // The radius is the fix's accuracy plus a 30 metre margin, so an accuracy
                        // of 12 gives a 42 metre circle.
                        locationCircle.setRadius(((MyApplication) getApplication()).gpsService.gpsMeters.getLast().accuracy + 30);

                        LinkedList<LatLng> gpsLocationList = new LinkedList<LatLng>();

                        // The bounding box of all fixes is seeded from the first point through the
                        // null checks, so no sentinel extremes are needed.
                        Double maxLat = null;
                        Double minLat = null;
                        Double minLng = null;
                        Double maxLng = null;

                        for (int i = 0; i < ((MyApplication) getApplication()).gpsService.gpsMeters.size(); i++) {
                            GPSMeter g = ((MyApplication) getApplication()).gpsService.gpsMeters.get(i);
                            LatLng coordinate = new LatLng(g.lat, g.lng);

                            gpsLocationList.add(coordinate);

                            maxLat = maxLat != null ? Math.max(coordinate.latitude, maxLat) : coordinate.latitude;
                            minLat = minLat != null ? Math.min(coordinate.latitude, minLat) : coordinate.latitude;
                            maxLng = maxLng != null ? Math.max(coordinate.longitude, maxLng) : coordinate.longitude;
                            minLng = minLng != null ? Math.min(coordinate.longitude, minLng) : coordinate.longitude;
                        }

                        // Caps zoom at level 15, which limits how far the bounds fit can zoom in
                        // when the fixes lie close together or are a single point.
                        mMap.setMaxZoomPreference(15);



                        if (gpsLocationList.size() > 0 && maxLat != null) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(new LatLng(maxLat, maxLng));
                            // The max and min corners together span every fix in the track.
                            builder.include(new LatLng(minLat, minLng));

                            polyLine.setPoints(gpsLocationList);
                            try {
                                // Fits the camera to the track bounds with 48 pixels of padding.
                                // The catch stops a failed camera move from aborting the rest of
                                // the refresh.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 48));
                            } catch (Throwable e) {
                                // camera errors are ignored
                            }
                        }


                        // Re-reads the newest fix for the marker position and the text readout.
                        GPSMeter g = ((MyApplication) getApplication()).gpsService.gpsMeters.getLast();
                        locationMarker.setPosition(new LatLng(g.lat, g.lng));

                        locationMarker.setVisible(true);


                        TextView textViewGps = findViewById(R.id.textViewGps);

                        if (textViewGps != null) {
                            // Speed is divided by 1000 and multiplied by 3600, which converts
                            // metres per second to km/h: 2.5 becomes 9. Locale.US keeps the number
                            // format fixed whatever the device locale.
                            String gpsText = String.format(Locale.US, "Speed: %dkm/h\nAccuracy: %dm\nAltitude: %dm\nSatellites: %d", Math.round(((g.speed) / 1000) * 60 * 60), Math.round(g.accuracy), Math.round(g.altitude), g.satellitesInUse);
                            textViewGps.setText(gpsText);
                        }

                    }
                }


                ImageView barometerPoint = findViewById(R.id.imageViewBarometerPoint);
                TextView textViewPressure = findViewById(R.id.textViewPressure);

                // Without a pressure sensor, the needle is hidden and the readout shows N/A.
                if (!((MyApplication) getApplication()).pressureMeterService.supported) {
                    barometerPoint.setVisibility(View.INVISIBLE);

                    textViewPressure.setText("N/A");
                } else {
                    if (((MyApplication) getApplication()).pressureMeterService.pressureMeters.size() > 0) {
                        if (textViewPressure != null) {
                            String textPressure = String.format(Locale.US, "%.2fhPa",
                                    ((MyApplication) getApplication()).pressureMeterService.pressureMeters.getLast().hPa);
                            textViewPressure.setText(textPressure);
                        }
                        if (barometerPoint != null && ((MyApplication) getApplication()).pressureMeterService.pressureMeters.size() > 0) {
                            barometerPoint.setVisibility(View.VISIBLE);
                            // Sets the needle angle to -(1015 - hPa) * 90 / 33 degrees. 1015 hPa
                            // gives 0, 982 gives -90 and 1048 gives +90, so 33 hPa either side of
                            // 1015 is a quarter turn.
                            barometerPoint.setRotation(-((1015 - ((MyApplication) getApplication()).pressureMeterService.pressureMeters.getLast().hPa)
                                    * 90 / 33));
                        }
                    }
                }
                // Each readout defaults to N/A and is filled from the newest entry only when its
                // buffer is not empty.
                String memoryUsage = "N/A";
                if (((MyApplication) getApplication()).memoryUsageService.memoryUsageMeters.size() > 0) {
                    MemoryUsageMeter memoryUsageMeter = ((MyApplication) getApplication()).memoryUsageService.memoryUsageMeters.getLast();
                    memoryUsage = String.format(Locale.US, "%s", Utilities.bytesToHuman(memoryUsageMeter.totalUsed()));
                }

                String batteryLeve = "N/A";
                String batteryTemp = "N/A";
                if (((MyApplication) getApplication()).batteryLevelService.batteryLevels.size() > 0) {
                    BatteryLevel batteryLevelMeter = ((MyApplication) getApplication()).batteryLevelService.batteryLevels.getLast();
                    // %% prints a literal percent sign after the level.
                    batteryLeve = String.format(Locale.US, "%d%%", batteryLevelMeter.level);
                    batteryTemp = String.format(Locale.US, "%.1f°C", batteryLevelMeter.temperature);
                }


                String strength = "N/A";

                if (((MyApplication) getApplication()).signalStrengthService.signalStrengths.size() > 0) {
                    SignalStrength signalStrengthMeter = ((MyApplication) getApplication()).signalStrengthService.signalStrengths.getLast();
                    // Expresses the calculated level as a share of 4, so a level of 3 gives 75%.
                    // The double cast makes the division floating-point, so 3 / 4 yields 0.75
                    // rather than 0.
                    strength = String.format(Locale.US, "%d%%", Math.round(((double)signalStrengthMeter.getCalculatedLevel() / 4) * 100));
                }

                String temperatureStr = "N/A";
                if (((MyApplication) getApplication()).temperatureService.temperatureMeters.size() > 0) {
                    TemperatureMeter temperatureMeter = ((MyApplication) getApplication()).temperatureService.temperatureMeters.getLast();
                    temperatureStr = String.format(Locale.US, "%.1f°C", temperatureMeter.degrees);
                }

                String humidityStr = "N/A";
                if (((MyApplication) getApplication()).humidityService.humidityMeters.size() > 0) {
                    HumidityMeter humidityMeter = ((MyApplication) getApplication()).humidityService.humidityMeters.getLast();
                    humidityStr = String.format(Locale.US, "%.1f%%", humidityMeter.relativeHumidity);
                }

                LineData data;

                // The step chart is rebuilt on each slow update that has step data. Its last
                // dataset is removed, a freshly styled empty one is added, and all entries are
                // replotted from the buffer.
                data = mChartStepCounter.getData();
                if (((MyApplication) getApplication()).stepCounterService.supported) {


                    if (data != null) {
                        if (((MyApplication) getApplication()).stepCounterService.stepCounters.size() > 0) {
                            data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount() - 1));

                            mChartStepCounter.notifyDataSetChanged();
                            mChartStepCounter.invalidate();

                            LineDataSet set;
                            set = createSet("steps", "steps", Color.rgb(117, 37, 26));
                            set.setDrawFilled(true);
                            set.setFillColor(Color.argb(200, 240, 99, 99));
                            set.setFillAlpha(50);

                            data.addDataSet(set);

                            mChartStepCounter.notifyDataSetChanged();
                            mChartStepCounter.invalidate();

                            // lastValue becomes the first non-zero count in the buffer and acts as
                            // the baseline. The chart and readout therefore show steps since that
                            // sample rather than the counter's raw total.
                            long lastValue = 0;

                            // Adds an origin entry ahead of the plotted samples.
                            addChartEntry(0, 0, 0, mChartStepCounter, 100);

                            for (int i = 0; i < ((MyApplication) getApplication()).stepCounterService.stepCounters.size(); i++) {
                                // Zero counts are skipped, so they neither set the baseline nor
                                // get plotted.
                                if (((MyApplication) getApplication()).stepCounterService.stepCounters.get(i).stepCount == 0) {
                                    continue;
                                }
                                if (lastValue == 0) {
                                    lastValue = ((MyApplication) getApplication()).stepCounterService.stepCounters.get(i).stepCount;
                                } else {
                                    long time = ((MyApplication) getApplication()).stepCounterService.stepCounters.get(i).time;

                                    if (i > 0) {
                                        // Adds a point one time unit before each sample at the
                                        // previous sample's level, which draws the count as a
                                        // staircase. With counts 1200, 1200, 1205, the baseline is
                                        // 1200; the second sample plots 0 twice, and the third
                                        // plots 0 just before its time and 5 at its time.
                                        addChartEntry(time - 1, ((MyApplication) getApplication()).stepCounterService.stepCounters.get(i - 1).stepCount - lastValue, 0, mChartStepCounter, 100);
                                    }
                                    addChartEntry(time, ((MyApplication) getApplication()).stepCounterService.stepCounters.get(i).stepCount - lastValue, 0, mChartStepCounter, 100);
                                }

                            }


                            TextView textViewStepCounter = findViewById(R.id.textViewStepCounter);
                            // Shows the newest count minus the baseline, which is 5 in the example
                            // above.
                            String stepStr = String.valueOf(((MyApplication) getApplication()).stepCounterService.stepCounters.getLast().stepCount - lastValue);
                            textViewStepCounter.setText(stepStr);


                        }
                    }
                } else {
                    // Without a step counter, the N/A text is rewritten on the same one-in-five
                    // schedule as the unsupported labels.
                    if (slowUpdateCount % 5 == 2) {
                        TextView textViewStepCounter = findViewById(R.id.textViewStepCounter);
                        String stepStr = "N/A";
                        textViewStepCounter.setText(stepStr);
                    }

                }

                TextView textViewAdditional = findViewById(R.id.textViewAdditional);

                // The labels use bold HTML tags, which is why the string goes through
                // Html.fromHtml before it is shown.
                String additionalText = String.format(Locale.US, "<b>Memory Usage:</b> %s <b>Signal:</b> %s  <b>Battery:</b> %s(%s)  <b>Temp:</b> %s  <b>Humidity:</b> %s"
                        , memoryUsage, strength, batteryLeve, batteryTemp, temperatureStr, humidityStr);
                if (textViewAdditional != null) {
                    textViewAdditional.setText(Html.fromHtml(additionalText));
                }



                // Pushes all ten CPU samples on every slow update with a cap of 10. The ten new
                // entries push out the previous ten, so the chart always shows exactly the current
                // buffer; slots 0 to 9 must exist.
                for (int i = 0; i < 10; i++) {
                    addChartEntry(((MyApplication) getApplication()).cpuStrengthService.cpuStrengths.get(i).time, ((MyApplication) getApplication()).cpuStrengthService.cpuStrengths.get(i).total(), 0, mChartCPU, 10);
                }


                // Plots the change in the received total between neighbouring slots, starting at 1
                // because slot 0 has no predecessor. Totals of 5000 then 5600 plot 600. There are
                // 99 entries with a cap of 99, so each pass replaces the whole series.
                for (int i = 1; i < 100; i++) {
                    long time = ((MyApplication) getApplication()).networkUsageService.networkUsageMeters.get(i).time;
                    long current = ((MyApplication) getApplication()).networkUsageService.networkUsageMeters.get(i).totalReceived;
                    long last = ((MyApplication) getApplication()).networkUsageService.networkUsageMeters.get(i - 1).totalReceived;
                    // A zero predecessor is treated as equal to the current total, so the first
                    // real reading plots 0 instead of its whole running total.
                    if (last == 0) {
                        last = current;
                    }
                    if (last > 0) {
                        // Keeps the largest change seen in the service's maxUsage field, which
                        // persists across refreshes.
                        if (current - last > ((MyApplication) getApplication()).networkUsageService.maxUsage) {
                            ((MyApplication) getApplication()).networkUsageService.maxUsage = current - last;
                        }
                    }
                    addChartEntry(time, current - last, 0, mChartNetworkUsage, 99);
                }

                // These three charts are only changed on slow updates, so they are redrawn here
                // rather than with the fast charts below.
                invalidateChart(mChartStepCounter);
                invalidateChart(mChartCPU);
                invalidateChart(mChartNetworkUsage);
            }
            // The compass runs on every refresh that had new data, not only on slow ones.
            if (((MyApplication) getApplication()).compassService.supported) {
                ImageView compassImage = findViewById(R.id.imageViewCompass);
                // With more than four samples, the stored lowPassAzimuth is damped toward each of
                // the three newest samples in turn (size-1, size-2, size-3) by
                // get_avg_with_dampning with factor 0.08. The rounded result is written back, so
                // the smoothing carries over to the next refresh. With four or fewer samples, the
                // newest azimuth is used as is.
                if (((MyApplication) getApplication()).compassService.compassMeters.size() > 4) {
                    float compassValue = ((MyApplication) getApplication()).compassService.lowPassAzimuth;
                    for (int i = 1; i < 4; i++) {
                        compassValue = ((MyApplication) getApplication()).compassService.get_avg_with_dampning(compassValue,
                                ((MyApplication) getApplication()).compassService.compassMeters.get(((MyApplication) getApplication()).compassService.compassMeters.size() - i).azimuth, 0.08f);
                    }
                    ((MyApplication) getApplication()).compassService.lowPassAzimuth = Math.round(compassValue);
                } else {
                    ((MyApplication) getApplication()).compassService.lowPassAzimuth = ((MyApplication) getApplication()).compassService.compassMeters.getLast().azimuth;
                }
                // Rotates the dial by the negative azimuth, turning it against the heading.
                compassImage.setRotation(((MyApplication) getApplication()).compassService.lowPassAzimuth * -1);

                TextView textViewCompass = findViewById(R.id.textViewCompass);
                textViewCompass.setText(String.valueOf(((MyApplication) getApplication()).compassService.lowPassAzimuth) + "°");
            } else {
                if (slowUpdateCount % 5 == 2) {
                    TextView textViewCompass = findViewById(R.id.textViewCompass);
                    textViewCompass.setText("N/A");
                }
            }

            // The "HH" pattern gives a 24-hour clock.
            String timeStr = DateFormat.format("yyyy-MM-dd HH:mm:ss", (new Date())).toString();
            // During playback, the clock shows the recorded moment (the start timestamp plus the
            // current playback time) instead of the wall clock.
            if (((MyApplication) getApplication()).playback.playback) {
                Long time = ((MyApplication) getApplication()).playback.getPlaybackCurrentTime() + ((MyApplication) getApplication()).playback.getPlaybackStartTimestamp();
                timeStr = DateFormat.format("yyyy-MM-dd HH:mm:ss", (new Date(time))).toString();

            }
            if (textViewTime != null) {
                textViewTime.setText(timeStr);
            }

            // Draws sound as two mirrored series: db - 20 above and 20 - db below. A 65 dB reading
            // plots 45 and -45, so the filled pair forms a band symmetric about zero on the ±100
            // axis. The x values are taken from the accelerometer buffer's times.
            for (int i = startIndex; i < 100; i++) {
                long time = ((MyApplication) getApplication()).accelerometerService.accelerometers.get(i).time;

                addChartEntry(time, (float) ((MyApplication) getApplication()).soundMeterService.soundMeters.get(i).db - 20, 0, mChartSound, 100);
                addChartEntry(time, 20 + (float) ((MyApplication) getApplication()).soundMeterService.soundMeters.get(i).db * -1, 1, mChartSound, 100);


            }

            // This loop also advances lastUpdate. When it ends, lastUpdate holds slot 99's time,
            // which the next call compares against.
            for (int i = startIndex; i < 100; i++) {
                long time = ((MyApplication) getApplication()).accelerometerService.accelerometers.get(i).time;
                addChartEntry(time, ((MyApplication) getApplication()).accelerometerService.accelerometers.get(i).x, 0, mChartAccelerometer, 100);
                addChartEntry(time, ((MyApplication) getApplication()).accelerometerService.accelerometers.get(i).y, 1, mChartAccelerometer, 100);
                addChartEntry(time, ((MyApplication) getApplication()).accelerometerService.accelerometers.get(i).z, 2, mChartAccelerometer, 100);
                lastUpdate = time;
            }

            // The magnetic, gyroscope, light and proximity loops reuse the startIndex found from
            // the accelerometer buffer. They rely on these buffers advancing slot for slot with
            // it.
            for (int i = startIndex; i < 100; i++) {
                long time = ((MyApplication) getApplication()).magneticFieldService.magneticFields.get(i).time;
                addChartEntry(time, ((MyApplication) getApplication()).magneticFieldService.magneticFields.get(i).x, 0, mChartMagneticField, 100);
                addChartEntry(time, ((MyApplication) getApplication()).magneticFieldService.magneticFields.get(i).y, 1, mChartMagneticField, 100);
                addChartEntry(time, ((MyApplication) getApplication()).magneticFieldService.magneticFields.get(i).z, 2, mChartMagneticField, 100);


            }

            for (int i = startIndex; i < 100; i++) {
                long time = ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).time;
                addChartEntry(time, ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).x, 0, mChartGyroscopeMeter, 100);
                addChartEntry(time, ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).y, 1, mChartGyroscopeMeter, 100);
                addChartEntry(time, ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).z, 2, mChartGyroscopeMeter, 100);


            }

            for (int i = startIndex; i < 100; i++) {
                // normalizedLux values are plotted against the fixed 0 to 4.8 axis set in
                // setupLightMeter.
                addChartEntry(((MyApplication) getApplication()).lightService.lightMeters.get(i).time, ((MyApplication) getApplication()).lightService.lightMeters.get(i).normalizedLux(), 0, mChartLightMeter, 100);
            }

            for (int i = startIndex; i < 100; i++) {
                addChartEntry(((MyApplication) getApplication()).proximityMeterService.proximityMeters.get(i).time, ((MyApplication) getApplication()).proximityMeterService.proximityMeters.get(i).distance, 0, mChartProximityMeter, 100);
            }




            // Redraws once, after all entries have been appended, rather than after each entry.
            invalidateChart(mChartAccelerometer);
            invalidateChart(mChartSound);
            invalidateChart(mChartMagneticField);
            invalidateChart(mChartLightMeter);
            invalidateChart(mChartGyroscopeMeter);
            invalidateChart(mChartProximityMeter);
        }
    }

    /**
     * Refreshes a chart after entries were added. notifyDataChanged on the data recomputes its
     * value ranges, notifyDataSetChanged updates the chart's derived state, and invalidate
     * schedules a redraw. The chart must already have data, since getData is dereferenced.
     */
    private void invalidateChart(LineChart chart) {
        chart.notifyDataSetChanged();

        chart.getData().notifyDataChanged();

        chart.invalidate();

        chart.notifyDataSetChanged();

        chart.getData().notifyDataChanged();

        chart.invalidate();
    }

    /**
     * Builds a dataset with no entries, a thin line, no point circles and no value labels, plotted
     * against the left axis. setLabel then sets the label again; every caller passes the same
     * string for label and setName.
     */
    private LineDataSet createSet(String label, String setName, int color) {

        LineDataSet set = new LineDataSet(null, setName);
        set.setLineWidth(1.3f);
        set.setLabel(label);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawValues(false);

        return set;
    }

    /**
     * Applies the shared look: no grid, description, legend or x-axis labels. Drag, scale, pinch
     * and tap highlighting are all turned off, so the charts only display data. The no-data text
     * shows while a chart has no data.
     */
    private void setupChartDefaults(LineChart mChart) {
        mChart.setDrawGridBackground(false);
        mChart.setNoDataText("Not supported on your device.");

        // no description text
        Description desc = new Description();
        desc.setText("");
        mChart.setDescription(desc);

        // Disable the x-axis labels description
        mChart.getXAxis().setDrawLabels(false);
        // Disable the x-axis grid lines
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getAxisRight().setDrawGridLines(false);
        // The -40 left offset draws the plot area 40 pixels past the left edge of the view.
        mChart.setViewPortOffsets(-40f, 0f, 0f, 0f);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setScaleYEnabled(false);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setScaleXEnabled(false);
        mChart.getLegend().setEnabled(false);

    }

    /**
     * Adds three series in the order loadHistoricData indexes them (x, y, z at 0, 1, 2) on a fixed
     * axis from -12 to 18.
     */
    private void setupAccelerometer() {

        mChartAccelerometer = findViewById(R.id.chartmain);
        setupChartDefaults(mChartAccelerometer);

        YAxis leftAxis = mChartAccelerometer.getAxisLeft();
        leftAxis.setAxisMaxValue(18);
        leftAxis.setAxisMinValue(-12);
        leftAxis.setDrawLabels(false);

        leftAxis.setXOffset(0f);

        YAxis rightAxis = mChartAccelerometer.getAxisRight();
        rightAxis.setEnabled(false);

        // Limits the visible x span to at most 120 units.
        mChartAccelerometer.setVisibleXRangeMaximum(120);

        // add data
        mChartAccelerometer.setData(new LineData());

        mChartAccelerometer.setDrawGridBackground(false);
        mChartAccelerometer.setDrawMarkerViews(false);
        mChartAccelerometer.setDrawBorders(false);

        LineData data = mChartAccelerometer.getData();

        LineDataSet set;

        // create a dataset and give it a type
        set = createSet("distance", "distance", Color.rgb(240, 99, 99));
        data.addDataSet(set);

        // create a dataset and give it a type
        set = createSet("y", "y", Color.rgb(99, 240, 99));
        data.addDataSet(set);

        // create a dataset and give it a type
        set = createSet("z", "z", Color.rgb(99, 99, 240));
        data.addDataSet(set);


        mChartAccelerometer.invalidate();
    }

    /**
     * Series 0 receives the db - 20 values and series 1 the mirrored 20 - db values. Both are
     * filled in the same colour on a fixed ±100 axis.
     */
    private void setupSoundMeter() {

        mChartSound = findViewById(R.id.chartSound);
        setupChartDefaults(mChartSound);

        YAxis leftAxis = mChartSound.getAxisLeft();
        leftAxis.setAxisMaxValue(100);
        leftAxis.setAxisMinValue(-100);
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = mChartSound.getAxisRight();
        rightAxis.setEnabled(false);

        mChartSound.setVisibleXRangeMaximum(120);


        // add data
        mChartSound.setData(new LineData());

        mChartSound.setGridBackgroundColor(Color.rgb(240, 99, 99));


        LineData data = mChartSound.getData();

        LineDataSet set;

        // create a dataset and give it a type
        set = createSet("dbplus", "dbplus", Color.rgb(240, 99, 99));
        set.setDrawFilled(true);

        set.setFillColor(Color.rgb(240, 99, 99));
        data.addDataSet(set);

        // create a dataset and give it a type
        set = createSet("dbminus", "dbminus", Color.rgb(240, 99, 99));
        set.setDrawFilled(true);
        set.setFillColor(Color.rgb(240, 99, 99));

        data.addDataSet(set);

        mChartSound.invalidate();
    }

    /**
     * Uses the same three-series layout as the accelerometer, on a fixed -100 to 100 axis.
     */
    private void setupMagneticFieldMeter() {

        mChartMagneticField = findViewById(R.id.chartMagnet);
        setupChartDefaults(mChartMagneticField);

        YAxis leftAxis = mChartMagneticField.getAxisLeft();
        leftAxis.setAxisMaxValue(100);
        leftAxis.setAxisMinValue(-100);
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = mChartMagneticField.getAxisRight();
        rightAxis.setEnabled(false);

        mChartMagneticField.setVisibleXRangeMaximum(120);

        // add data
        mChartMagneticField.setData(new LineData());
        LineData data = mChartMagneticField.getData();

        LineDataSet set;

        // create a dataset and give it a type
        set = createSet("x", "x", Color.rgb(240, 99, 99));
        data.addDataSet(set);

        // create a dataset and give it a type
        set = createSet("y", "y", Color.rgb(99, 240, 99));
        data.addDataSet(set);

        // create a dataset and give it a type
        set = createSet("z", "z", Color.rgb(99, 99, 240));
        data.addDataSet(set);

        mChartMagneticField.invalidate();

    }

    /**
     * One series at index 0 on a fixed 0 to 4.8 axis; unlike the other setups, no visible x-range
     * limit is set.
     */
    private void setupLightMeter() {

        mChartLightMeter = findViewById(R.id.chartLightMeter);
        setupChartDefaults(mChartLightMeter);


        YAxis leftAxis = mChartLightMeter.getAxisLeft();
        leftAxis.setAxisMaxValue(4.8f);
        leftAxis.setAxisMinValue(0);
        leftAxis.setDrawLabels(false);


        YAxis rightAxis = mChartLightMeter.getAxisRight();
        rightAxis.setEnabled(false);

        // add data
        mChartLightMeter.setData(new LineData());


        mChartLightMeter.getData().addDataSet(createSet("x", "x", Color.rgb(240, 99, 99)));


        mChartLightMeter.invalidate();

    }

    /**
     * One distance series at index 0 on a fixed -5 to 30 axis.
     */
    private void setupProximityMeter() {

        mChartProximityMeter = findViewById(R.id.chartProximity);
        setupChartDefaults(mChartProximityMeter);

        YAxis leftAxis = mChartProximityMeter.getAxisLeft();
        leftAxis.setAxisMaxValue(30);
        leftAxis.setAxisMinValue(-5);
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = mChartProximityMeter.getAxisRight();
        rightAxis.setEnabled(false);

        mChartProximityMeter.setVisibleXRangeMaximum(120);

        mChartProximityMeter.setData(new LineData());


        mChartProximityMeter.getData().addDataSet(createSet("proximity", "proximity", Color.rgb(240, 99, 99)));


        mChartProximityMeter.invalidate();

    }

    /**
     * No axis bounds are set, so the y range follows the plotted changes in the received total.
     */
    private void setupNetworkUsageMeter() {

        mChartNetworkUsage = findViewById(R.id.chartNetwork);
        setupChartDefaults(mChartNetworkUsage);

        YAxis leftAxis = mChartNetworkUsage.getAxisLeft();
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = mChartNetworkUsage.getAxisRight();
        rightAxis.setEnabled(false);

        mChartNetworkUsage.setVisibleXRangeMaximum(120);

        // add data
        mChartNetworkUsage.setData(new LineData());
        LineData data = mChartNetworkUsage.getData();

        LineDataSet set;

        // create a dataset and give it a type
        set = createSet("network", "network", Color.rgb(99, 99, 240));
        set.setDrawFilled(true);
        set.setFillColor(Color.rgb(99, 99, 240));

        data.addDataSet(set);

        mChartNetworkUsage.invalidate();

    }

    /**
     * Its initial dataset is only a starting point: the first slow update with step data removes
     * it and adds a filled replacement. No axis bounds are set.
     */
    private void setupStepCounterMeter() {

        mChartStepCounter = findViewById(R.id.chartStepCounter);
        setupChartDefaults(mChartStepCounter);

        YAxis leftAxis = mChartStepCounter.getAxisLeft();
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = mChartStepCounter.getAxisRight();
        rightAxis.setEnabled(false);


        // add data
        mChartStepCounter.setData(new LineData());
        LineData data = mChartStepCounter.getData();

        LineDataSet set;

        // create a dataset and give it a type
        set = createSet("steps", "steps", Color.rgb(240, 99, 99));

        data.addDataSet(set);

        mChartStepCounter.invalidate();

    }

    /**
     * One filled series on a 0 to 100 axis that receives the ten total() values.
     */
    private void setupCPUMeter() {

        mChartCPU = findViewById(R.id.chartCpu);
        setupChartDefaults(mChartCPU);

        YAxis leftAxis = mChartCPU.getAxisLeft();
        leftAxis.setAxisMaxValue(100);
        leftAxis.setAxisMinValue(0);
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = mChartCPU.getAxisRight();
        rightAxis.setEnabled(false);

        mChartCPU.setVisibleXRangeMaximum(120);

        // add data
        mChartCPU.setData(new LineData());
        LineData data = mChartCPU.getData();

        LineDataSet set;

        // create a dataset and give it a type
        set = createSet("cpu", "cpu", Color.rgb(240, 99, 99));
        set.setDrawFilled(true);
        set.setFillColor(Color.rgb(240, 99, 99));

        data.addDataSet(set);


        mChartCPU.invalidate();
    }

    /**
     * Three series (x, y, z at indices 0 to 2) on a fixed -5 to 5 axis.
     */
    private void setupGyroscopeMeter() {

        mChartGyroscopeMeter = findViewById(R.id.chartGyroscope);
        setupChartDefaults(mChartGyroscopeMeter);

        YAxis leftAxis = mChartGyroscopeMeter.getAxisLeft();
        leftAxis.setAxisMaxValue(5);
        leftAxis.setAxisMinValue(-5);
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = mChartGyroscopeMeter.getAxisRight();
        rightAxis.setEnabled(false);

        mChartGyroscopeMeter.setVisibleXRangeMaximum(120);

        // add data
        mChartGyroscopeMeter.setData(new LineData());

        LineData data = mChartGyroscopeMeter.getData();

        LineDataSet set;

        // create a dataset and give it a type
        set = createSet("x", "x", Color.rgb(240, 99, 99));
        data.addDataSet(set);

        // create a dataset and give it a type
        set = createSet("y", "y", Color.rgb(99, 240, 99));
        data.addDataSet(set);

        // create a dataset and give it a type
        set = createSet("z", "z", Color.rgb(99, 99, 240));
        data.addDataSet(set);


        mChartGyroscopeMeter.invalidate();
    }

    /**
     * Appends (x, y) to the dataset at index, first dropping the oldest entry when the set already
     * holds maxSize or more. With maxSize 100 and 100 entries, one entry is removed and one added,
     * leaving 100. Does nothing when the chart has no data, and the index must name an existing
     * dataset.
     */
    private void addChartEntry(float x, float y, int index, LineChart chart, int maxSize) {
        LineData data = chart.getData();

        if (data != null) {

            ILineDataSet set = data.getDataSetByIndex(index);
            if (set.getEntryCount() >= maxSize) {
                set.removeFirst();
                data.addEntry(new Entry(x, y), index);
            } else {
                data.addEntry(new Entry(x, y), index);
            }
        }
    }

    /**
     * Opens the compass detail screen through navigateToSensorActivity; the tapped View argument
     * is not used.
     */
    public void compassClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), CompassActivity.class);
        View sharedView = findViewById(R.id.imageViewCompass);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    /**
     * Opens the gyroscope detail screen in the same way as the other tile handlers.
     */
    public void gyroscopeClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), GyroscopeActivity.class);
        View sharedView = findViewById(R.id.chartGyroscope);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }

    public void magneticFieldClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), MagneticFieldActivity.class);
        View sharedView = findViewById(R.id.chartMagnet);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    public void lightMeterClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), LightMeterActivity.class);
        View sharedView = findViewById(R.id.chartLightMeter);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    public void soundMeterClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), SoundMeterActivity.class);
        View sharedView = findViewById(R.id.chartSound);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    public void proximityClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), ProximityActivity.class);
        View sharedView = findViewById(R.id.chartProximity);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    /**
     * Opens the barometer detail screen; its tile is the barometer image rather than a chart.
     */
    public void barometerClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), BarometerActivity.class);
        View sharedView = findViewById(R.id.imageViewBarometer);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    public void cpuClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), CpuActivity.class);
        View sharedView = findViewById(R.id.chartCpu);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }
    public void networkClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), NetworkActivity.class);
        View sharedView = findViewById(R.id.chartNetwork);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }

    /**
     * Opens the step counter detail screen through navigateToSensorActivity.
     */
    public void stepCounterClick(View v) {
        Intent intent = new Intent(this.getApplicationContext(), StepCounterActivity.class);
        View sharedView = findViewById(R.id.chartStepCounter);
        Bundle bundle;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP && sharedView != null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle();
        }

        navigateToSensorActivity(intent, bundle);
    }

    /**
     * Called from both map listeners set in onMapReady, so tapping the map or its marker opens
     * MapActivity with an empty Bundle.
     */
    public void mapClick() {
        Intent intent = new Intent(this.getApplicationContext(), MapActivity.class);
        Bundle bundle;
        bundle = new Bundle();


        navigateToSensorActivity(intent, bundle);
    }
}
