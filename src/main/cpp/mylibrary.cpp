// The effect engine of EffectActivity: it plays a recording through the FMOD effect chain that the
// activity's custom effect list describes, and renders it to a WAV file.
#include <jni.h>

#include <atomic>
#include <chrono>
#include <thread>
#include <vector>

#include "fmod.hpp"

namespace {
    // Headers of the custom list, in list order: FREQUENCY (0) changes the playback rate, each
    // of the others (1 to 10) is one DSP.
    const int kDspCount = 10;
    const int kMultiplyProperty = 41;
    const int kUpdateMillis = 20;
    const int kUpdatesPerRead = 5;

    // dspIndex of the DSP takes the value of the list's property, times scale.
    struct Parameter {
        int dspIndex;
        int property;
        float scale;
    };

    struct DspSection {
        FMOD_DSP_TYPE type;
        std::vector<Parameter> parameters;
    };

    const DspSection kSections[kDspCount] = {
            {FMOD_DSP_TYPE_PITCHSHIFT, {{FMOD_DSP_PITCHSHIFT_PITCH, 0, 1}, {FMOD_DSP_PITCHSHIFT_FFTSIZE, 1, 1}}},
            {FMOD_DSP_TYPE_HIGHPASS, {{FMOD_DSP_HIGHPASS_CUTOFF, 2, 1}, {FMOD_DSP_HIGHPASS_RESONANCE, 3, 1}}},
            {FMOD_DSP_TYPE_LOWPASS, {{FMOD_DSP_LOWPASS_CUTOFF, 4, 1}, {FMOD_DSP_LOWPASS_RESONANCE, 5, 1}}},
            {FMOD_DSP_TYPE_ECHO, {{FMOD_DSP_ECHO_DELAY, 6, 1}, {FMOD_DSP_ECHO_DRYLEVEL, 7, 1},
                                  {FMOD_DSP_ECHO_FEEDBACK, 8, 1}, {FMOD_DSP_ECHO_WETLEVEL, 9, 1}}},
            // The list's flange FEEDBACK, 0 to 100, drives the flange rate, 0 to 20 Hz.
            {FMOD_DSP_TYPE_FLANGE, {{FMOD_DSP_FLANGE_DEPTH, 10, 1}, {FMOD_DSP_FLANGE_MIX, 11, 1},
                                    {FMOD_DSP_FLANGE_RATE, 12, 0.2f}}},
            {FMOD_DSP_TYPE_DISTORTION, {{FMOD_DSP_DISTORTION_LEVEL, 13, 1}}},
            {FMOD_DSP_TYPE_TREMOLO, {{FMOD_DSP_TREMOLO_DEPTH, 14, 1}, {FMOD_DSP_TREMOLO_DUTY, 15, 1},
                                     {FMOD_DSP_TREMOLO_FREQUENCY, 16, 1}, {FMOD_DSP_TREMOLO_PHASE, 17, 1},
                                     {FMOD_DSP_TREMOLO_SHAPE, 18, 1}, {FMOD_DSP_TREMOLO_SKEW, 19, 1},
                                     {FMOD_DSP_TREMOLO_SPREAD, 20, 1}, {FMOD_DSP_TREMOLO_SQUARE, 21, 1}}},
            {FMOD_DSP_TYPE_NORMALIZE, {{FMOD_DSP_NORMALIZE_FADETIME, 22, 1}, {FMOD_DSP_NORMALIZE_MAXAMP, 23, 1},
                                       {FMOD_DSP_NORMALIZE_THRESHOLD, 24, 1}}},
            {FMOD_DSP_TYPE_SFXREVERB, {{FMOD_DSP_SFXREVERB_DECAYTIME, 25, 1}, {FMOD_DSP_SFXREVERB_DENSITY, 26, 1},
                                       {FMOD_DSP_SFXREVERB_DIFFUSION, 27, 1}, {FMOD_DSP_SFXREVERB_DRYLEVEL, 28, 1},
                                       {FMOD_DSP_SFXREVERB_EARLYDELAY, 29, 1}, {FMOD_DSP_SFXREVERB_EARLYLATEMIX, 30, 1},
                                       {FMOD_DSP_SFXREVERB_HFDECAYRATIO, 31, 1}, {FMOD_DSP_SFXREVERB_HFREFERENCE, 32, 1},
                                       {FMOD_DSP_SFXREVERB_HIGHCUT, 33, 1}, {FMOD_DSP_SFXREVERB_LATEDELAY, 34, 1},
                                       {FMOD_DSP_SFXREVERB_LOWSHELFFREQUENCY, 35, 1},
                                       {FMOD_DSP_SFXREVERB_LOWSHELFGAIN, 36, 1}, {FMOD_DSP_SFXREVERB_WETLEVEL, 37, 1}}},
            {FMOD_DSP_TYPE_CHORUS, {{FMOD_DSP_CHORUS_DEPTH, 38, 1}, {FMOD_DSP_CHORUS_MIX, 39, 1},
                                    {FMOD_DSP_CHORUS_RATE, 40, 1}}},
    };

    // The newest start, and the newest start that a stop has ended.
    std::atomic<int> gLatestPlay{0};
    std::atomic<int> gStoppedPlay{0};

    // EffectActivity's callbacks, called on the thread that called into the library.
    class Activity {
    public:
        Activity(JNIEnv *env, jobject object) : env(env), object(object), type(env->GetObjectClass(object)) {}

        bool effectActive(int header) { return env->CallBooleanMethod(object, method("fmodEffectActive", "(I)Z"), header); }

        float property(int index) { return env->CallFloatMethod(object, method("fmodGetPropertyValue", "(I)F"), index); }

        bool loopActive() { return env->CallBooleanMethod(object, method("fmodSoundLoopActive", "()Z")); }

        float startPercent() { return env->CallFloatMethod(object, method("fmodGetStartPosition", "()F")); }

        float endPercent() { return env->CallFloatMethod(object, method("fmodGetEndPosition", "()F")); }

        void call(const char *name) { env->CallVoidMethod(object, method(name, "()V")); }

        void call(const char *name, int value) { env->CallVoidMethod(object, method(name, "(I)V"), value); }

    private:
        jmethodID method(const char *name, const char *signature) { return env->GetMethodID(type, name, signature); }

        JNIEnv *env;
        jobject object;
        jclass type;
    };

    class JavaString {
    public:
        JavaString(JNIEnv *env, jstring string) : env(env), string(string),
                                                   chars(env->GetStringUTFChars(string, nullptr)) {}

        ~JavaString() { env->ReleaseStringUTFChars(string, chars); }

        const char *get() const { return chars; }

    private:
        JNIEnv *env;
        jstring string;
        const char *chars;
    };

    // One sound on one channel, between the start and end percent of the activity's range.
    class Session {
    public:
        ~Session() {
            if (system) system->release();
            for (FMOD::DSP *dsp : dsps)
                if (dsp) dsp->release();
            if (sound) sound->release();
        }

        // Loads the file and puts it, paused, at the start of the range. With wavOut the engine
        // renders to that WAV file instead of playing in real time.
        bool open(Activity &activity, const char *path, float sampleRate, const char *wavOut) {
            rate = sampleRate;
            FMOD::System_Create(&system);
            if (wavOut) system->setOutput(FMOD_OUTPUTTYPE_WAVWRITER_NRT);
            if (system->init(32, FMOD_INIT_NORMAL, (void *) wavOut) != FMOD_OK) return false;
            if (system->createSound(path, FMOD_DEFAULT, nullptr, &sound) != FMOD_OK) return false;
            sound->getLength(&lengthMs, FMOD_TIMEUNIT_MS);
            startMs = (unsigned) (lengthMs * activity.startPercent() / 100);
            endMs = (unsigned) (lengthMs * activity.endPercent() / 100);
            system->playSound(sound, nullptr, true, &channel);
            channel->setPosition(startMs, FMOD_TIMEUNIT_MS);
            return true;
        }

        // Brings the DSP chain, the rate and the loop in line with the activity; true when the
        // rate changed.
        bool apply(Activity &activity, bool allowLoop) {
            for (int i = 0; i < kDspCount; i++) {
                bool active = activity.effectActive(i + 1);
                if (active && !dsps[i]) {
                    system->createDSPByType(kSections[i].type, &dsps[i]);
                    channel->addDSP(0, dsps[i]);
                } else if (!active && dsps[i]) {
                    channel->removeDSP(dsps[i]);
                    dsps[i]->release();
                    dsps[i] = nullptr;
                }
                if (active)
                    for (const Parameter &parameter : kSections[i].parameters)
                        dsps[i]->setParameterFloat(parameter.dspIndex, activity.property(parameter.property) * parameter.scale);
            }
            float newMultiply = activity.effectActive(0) ? activity.property(kMultiplyProperty) : 1;
            bool rateChanged = newMultiply != multiply;
            multiply = newMultiply;
            channel->setFrequency(rate * multiply);
            bool loop = allowLoop && activity.loopActive();
            if (loop != looping) {
                looping = loop;
                channel->setMode(loop ? FMOD_LOOP_NORMAL : FMOD_LOOP_OFF);
                if (loop) {
                    channel->setLoopPoints(startMs, FMOD_TIMEUNIT_MS, endMs > startMs ? endMs - 1 : startMs, FMOD_TIMEUNIT_MS);
                    channel->setLoopCount(-1);
                }
            }
            return rateChanged;
        }

        // The whole sound's length at the playback rate.
        int durationMs() const { return multiply > 0 ? (int) (lengthMs / multiply) : (int) lengthMs; }

        bool finished() {
            bool playing = false;
            unsigned position = 0;
            channel->isPlaying(&playing);
            channel->getPosition(&position, FMOD_TIMEUNIT_MS);
            return !playing || (!looping && position >= endMs);
        }

        FMOD::System *system = nullptr;
        FMOD::Channel *channel = nullptr;

    private:
        FMOD::Sound *sound = nullptr;
        FMOD::DSP *dsps[kDspCount] = {};
        unsigned lengthMs = 0;
        unsigned startMs = 0;
        unsigned endMs = 0;
        float rate = 0;
        float multiply = 1;
        bool looping = false;
    };
}

// Plays the file once, or loops the range while the activity asks for it, until it ends, a stop
// comes or a newer start takes over; the values are read again while it plays.
extern "C" JNIEXPORT void JNICALL
Java_com_solmerel_voice_nw_EffectActivity_fmodStartPlay(JNIEnv *env, jobject thiz, jstring path, jfloat sampleRate) {
    if (!path) return;
    int play = ++gLatestPlay;
    Activity activity(env, thiz);
    {
        JavaString file(env, path);
        Session session;
        if (session.open(activity, file.get(), sampleRate, nullptr)) {
            session.apply(activity, true);
            session.channel->setPaused(false);
            activity.call("fmodSoundStarted", session.durationMs());
            for (int updates = 1; gLatestPlay == play && gStoppedPlay < play && !session.finished(); updates++) {
                std::this_thread::sleep_for(std::chrono::milliseconds(kUpdateMillis));
                session.system->update();
                if (updates % kUpdatesPerRead == 0 && session.apply(activity, true))
                    activity.call("fmodSoundDurationUpdated", session.durationMs());
            }
        }
    }
    if (gLatestPlay == play) activity.call("fmodSoundStoped");
}

extern "C" JNIEXPORT void JNICALL
Java_com_solmerel_voice_nw_EffectActivity_fmodStopPlay(JNIEnv *, jobject) {
    gStoppedPlay = gLatestPlay.load();
}

// Renders the range once through the same chain to a WAV file at pathB, with no real-time wait.
extern "C" JNIEXPORT void JNICALL
Java_com_solmerel_voice_nw_EffectActivity_fmodSaveEffect(JNIEnv *env, jobject thiz, jstring pathA, jstring pathB, jfloat sampleRate) {
    Activity activity(env, thiz);
    activity.call("fmodCallLoading");
    {
        JavaString in(env, pathA);
        JavaString out(env, pathB);
        Session session;
        if (session.open(activity, in.get(), sampleRate, out.get())) {
            session.apply(activity, false);
            session.channel->setPaused(false);
            while (!session.finished()) session.system->update();
        }
    }
    activity.call("fmodFinishSaveing");
}
