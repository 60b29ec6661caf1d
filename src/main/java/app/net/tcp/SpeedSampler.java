/*
 * Collects speed samples, keeps the largest one and averages the highest values. Before
 * VANILLA_ICE_CREAM it averages the top three, and from that release on it averages every sample.
 */
package app.net.tcp;

import app.task.BaseResult;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class SpeedSampler extends BaseResult {
    private List<Float> samples;
    private float max = Float.MIN_VALUE;

    public SpeedSampler(boolean top) {
        samples = new ArrayList<Float>();
    }

    @Override
    public int  getKind(){
        return 0;
    }

    public void addSample(float sample){
        if(max<sample){
            max = sample;
        }
        samples.add(sample);
    }

    /**
     * Sorts a copy in ascending order so the largest values sit at the end. Samples 1, 5, 3, 4
     * give (3+4+5)/3 = 4 before VANILLA_ICE_CREAM and 13/4 = 3.25 from it on. No samples returns
     * 0.
     */
    public float getTopAverage(){
        float total = 0;
        int top = 3;
        if(samples.isEmpty()) return 0;
        List<Float> list = new ArrayList<>();
        list.addAll(samples);
        list.sort(Float::compareTo);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM){
            top = list.size();
        }
        if(top > list.size()){
            top = list.size();
        }
        for(int i= list.size()-top; i < list.size(); i++){
            total+=list.get(i);
        }
        return total/top;
    }

    public float getMax(){
        return max;
    }

}
