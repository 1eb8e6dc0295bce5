// Stand-in for the FMOD engine (libfmod), which can't be had here: only the calls that mylibrary
// makes. It reads 16-bit PCM WAV files and plays them on a clock with no audio device, keeping
// position, frequency, loop points and pause state. DSP parameters are kept as set; no effect is
// computed. The WAV writer output copies the playing sound's samples to its file, at the
// channel's frequency.
#include "fmod.hpp"

#include <algorithm>
#include <chrono>
#include <cstdint>
#include <cstdio>
#include <map>
#include <string>
#include <vector>

namespace {
    typedef std::chrono::steady_clock Clock;
    const int kWavHeaderSize = 44;
    const unsigned kWriterBlockFrames = 1024;

    struct SoundData {
        std::vector<int16_t> samples;
        int channels = 0;
        int rate = 0;
        unsigned frames = 0;
    };

    struct DSPData {
        FMOD_DSP_TYPE type;
        std::map<int, float> parameters;
    };

    struct ChannelData {
        SoundData *sound = nullptr;
        double position = 0;
        float frequency = 0;
        bool paused = false;
        bool playing = true;
        FMOD_MODE mode = FMOD_LOOP_OFF;
        unsigned loopStart = 0;
        unsigned loopEnd = 0;
        int loopCount = -1;
        std::vector<DSPData *> dsps;
        Clock::time_point tick;
    };

    struct SystemData {
        FMOD_OUTPUTTYPE output = FMOD_OUTPUTTYPE_AUTODETECT;
        std::vector<ChannelData *> channels;
        FILE *writer = nullptr;
        unsigned writtenBytes = 0;
        int writerChannels = 1;
        float writerRate = 48000;
    };

    SystemData *data(FMOD::System *system) { return reinterpret_cast<SystemData *>(system); }
    SoundData *data(FMOD::Sound *sound) { return reinterpret_cast<SoundData *>(sound); }
    ChannelData *data(FMOD::Channel *channel) { return reinterpret_cast<ChannelData *>(channel); }
    DSPData *data(FMOD::DSP *dsp) { return reinterpret_cast<DSPData *>(dsp); }

    unsigned readLE(const std::vector<uint8_t> &bytes, size_t at, int size) {
        unsigned value = 0;
        for (int i = size - 1; i >= 0; i--) value = (value << 8) | bytes[at + i];
        return value;
    }

    void writeLE(FILE *file, unsigned value, int size) {
        for (int i = 0; i < size; i++) fputc((value >> (8 * i)) & 0xff, file);
    }

    FMOD_RESULT readWav(const char *path, SoundData *sound) {
        FILE *file = fopen(path, "rb");
        if (!file) return FMOD_ERR_FILE_NOTFOUND;
        std::vector<uint8_t> bytes;
        uint8_t buffer[65536];
        size_t read;
        while ((read = fread(buffer, 1, sizeof buffer, file)) > 0) bytes.insert(bytes.end(), buffer, buffer + read);
        fclose(file);
        if (bytes.size() < 12 || std::string(bytes.begin(), bytes.begin() + 4) != "RIFF" ||
            std::string(bytes.begin() + 8, bytes.begin() + 12) != "WAVE")
            return FMOD_ERR_FORMAT;
        int format = 0, bits = 0;
        bool haveData = false;
        for (size_t at = 12; at + 8 <= bytes.size();) {
            std::string id(bytes.begin() + at, bytes.begin() + at + 4);
            size_t size = readLE(bytes, at + 4, 4);
            size_t body = at + 8;
            if (id == "fmt " && body + 16 <= bytes.size()) {
                format = readLE(bytes, body, 2);
                sound->channels = readLE(bytes, body + 2, 2);
                sound->rate = readLE(bytes, body + 4, 4);
                bits = readLE(bytes, body + 14, 2);
            } else if (id == "data") {
                size = std::min(size, bytes.size() - body);
                for (size_t i = 0; i + 1 < size; i += 2)
                    sound->samples.push_back((int16_t) readLE(bytes, body + i, 2));
                haveData = true;
            }
            at = body + size + (size & 1);
        }
        if (format != 1 || bits != 16 || sound->channels <= 0 || sound->rate <= 0 || !haveData)
            return FMOD_ERR_FORMAT;
        sound->frames = sound->samples.size() / sound->channels;
        return FMOD_OK;
    }

    unsigned toFrames(const SoundData *sound, unsigned value, FMOD_TIMEUNIT unit) {
        return unit == FMOD_TIMEUNIT_MS ? (unsigned) ((double) value * sound->rate / 1000) : value;
    }

    unsigned fromFrames(const SoundData *sound, double frames, FMOD_TIMEUNIT unit) {
        return unit == FMOD_TIMEUNIT_MS ? (unsigned) (frames * 1000 / sound->rate) : (unsigned) frames;
    }

    // Moves the play position on by frames, wrapping between the loop points while the channel
    // loops, and ends the channel at the end of its sound.
    void advance(ChannelData *channel, double frames) {
        if (!channel->playing || channel->paused) return;
        channel->position += frames;
        double loopEnd = channel->loopEnd + 1.0;
        double span = loopEnd - channel->loopStart;
        while ((channel->mode & FMOD_LOOP_NORMAL) && channel->loopCount != 0 && span > 0 &&
               channel->position >= loopEnd) {
            channel->position -= span;
            if (channel->loopCount > 0) channel->loopCount--;
        }
        if (channel->position >= channel->sound->frames) {
            channel->position = channel->sound->frames;
            channel->playing = false;
        }
    }

    // Writes one block of the first playing channel to the WAV file.
    void writeBlock(SystemData *system) {
        for (ChannelData *channel : system->channels) {
            if (!channel->playing || channel->paused) continue;
            SoundData *sound = channel->sound;
            system->writerChannels = sound->channels;
            system->writerRate = channel->frequency;
            for (unsigned i = 0; i < kWriterBlockFrames && channel->playing; i++) {
                size_t first = (size_t) channel->position * sound->channels;
                for (int c = 0; c < sound->channels; c++) writeLE(system->writer, (uint16_t) sound->samples[first + c], 2);
                system->writtenBytes += 2 * sound->channels;
                advance(channel, 1);
            }
            return;
        }
    }

    void writeWavHeader(SystemData *system) {
        FILE *file = system->writer;
        unsigned rate = (unsigned) (system->writerRate + 0.5f);
        unsigned blockAlign = 2 * system->writerChannels;
        fseek(file, 0, SEEK_SET);
        fwrite("RIFF", 1, 4, file);
        writeLE(file, kWavHeaderSize - 8 + system->writtenBytes, 4);
        fwrite("WAVEfmt ", 1, 8, file);
        writeLE(file, 16, 4);
        writeLE(file, 1, 2);
        writeLE(file, system->writerChannels, 2);
        writeLE(file, rate, 4);
        writeLE(file, rate * blockAlign, 4);
        writeLE(file, blockAlign, 2);
        writeLE(file, 16, 2);
        fwrite("data", 1, 4, file);
        writeLE(file, system->writtenBytes, 4);
        fseek(file, 0, SEEK_END);
    }
}

namespace FMOD {
    FMOD_RESULT System_Create(System **system) {
        *system = reinterpret_cast<System *>(new SystemData());
        return FMOD_OK;
    }

    FMOD_RESULT System::setOutput(FMOD_OUTPUTTYPE output) {
        data(this)->output = output;
        return FMOD_OK;
    }

    FMOD_RESULT System::init(int, FMOD_INITFLAGS, void *extradriverdata) {
        SystemData *system = data(this);
        if (system->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT) {
            system->writer = fopen(static_cast<const char *>(extradriverdata), "wb");
            if (!system->writer) return FMOD_ERR_OUTPUT_INIT;
            writeWavHeader(system);
        }
        return FMOD_OK;
    }

    FMOD_RESULT System::createSound(const char *name, FMOD_MODE, FMOD_CREATESOUNDEXINFO *, Sound **sound) {
        SoundData *loaded = new SoundData();
        FMOD_RESULT result = readWav(name, loaded);
        if (result != FMOD_OK) {
            delete loaded;
            *sound = nullptr;
            return result;
        }
        *sound = reinterpret_cast<Sound *>(loaded);
        return FMOD_OK;
    }

    FMOD_RESULT System::playSound(Sound *sound, ChannelGroup *, bool paused, Channel **channel) {
        ChannelData *playing = new ChannelData();
        playing->sound = data(sound);
        playing->frequency = (float) playing->sound->rate;
        playing->paused = paused;
        playing->loopEnd = playing->sound->frames ? playing->sound->frames - 1 : 0;
        playing->playing = playing->sound->frames > 0;
        playing->tick = Clock::now();
        data(this)->channels.push_back(playing);
        *channel = reinterpret_cast<Channel *>(playing);
        return FMOD_OK;
    }

    FMOD_RESULT System::createDSPByType(FMOD_DSP_TYPE type, DSP **dsp) {
        DSPData *created = new DSPData();
        created->type = type;
        *dsp = reinterpret_cast<DSP *>(created);
        return FMOD_OK;
    }

    // Real time: every channel moves on by the time passed since it last moved. WAV writer: one
    // block is written, with no waiting.
    FMOD_RESULT System::update() {
        SystemData *system = data(this);
        if (system->writer) {
            writeBlock(system);
            return FMOD_OK;
        }
        Clock::time_point now = Clock::now();
        for (ChannelData *channel : system->channels) {
            double seconds = std::chrono::duration<double>(now - channel->tick).count();
            channel->tick = now;
            advance(channel, seconds * channel->frequency);
        }
        return FMOD_OK;
    }

    // Finishes the WAV file, if any, and frees the system with its channels.
    FMOD_RESULT System::release() {
        SystemData *system = data(this);
        if (system->writer) {
            writeWavHeader(system);
            fclose(system->writer);
        }
        for (ChannelData *channel : system->channels) delete channel;
        delete system;
        return FMOD_OK;
    }

    FMOD_RESULT Sound::getLength(unsigned int *length, FMOD_TIMEUNIT lengthtype) {
        *length = fromFrames(data(this), data(this)->frames, lengthtype);
        return FMOD_OK;
    }

    FMOD_RESULT Sound::release() {
        delete data(this);
        return FMOD_OK;
    }

    FMOD_RESULT Channel::setPaused(bool paused) {
        data(this)->paused = paused;
        data(this)->tick = Clock::now();
        return FMOD_OK;
    }

    FMOD_RESULT Channel::isPlaying(bool *isplaying) {
        *isplaying = data(this)->playing;
        return FMOD_OK;
    }

    FMOD_RESULT Channel::setPosition(unsigned int position, FMOD_TIMEUNIT postype) {
        ChannelData *channel = data(this);
        channel->position = std::min(toFrames(channel->sound, position, postype), channel->sound->frames);
        if (channel->position >= channel->sound->frames) channel->playing = false;
        return FMOD_OK;
    }

    FMOD_RESULT Channel::getPosition(unsigned int *position, FMOD_TIMEUNIT postype) {
        *position = fromFrames(data(this)->sound, data(this)->position, postype);
        return FMOD_OK;
    }

    FMOD_RESULT Channel::setFrequency(float frequency) {
        data(this)->frequency = frequency;
        return FMOD_OK;
    }

    FMOD_RESULT Channel::setMode(FMOD_MODE mode) {
        data(this)->mode = mode;
        return FMOD_OK;
    }

    FMOD_RESULT Channel::setLoopPoints(unsigned int loopstart, FMOD_TIMEUNIT loopstarttype, unsigned int loopend, FMOD_TIMEUNIT loopendtype) {
        ChannelData *channel = data(this);
        channel->loopStart = toFrames(channel->sound, loopstart, loopstarttype);
        channel->loopEnd = toFrames(channel->sound, loopend, loopendtype);
        return FMOD_OK;
    }

    FMOD_RESULT Channel::setLoopCount(int loopcount) {
        data(this)->loopCount = loopcount;
        return FMOD_OK;
    }

    FMOD_RESULT Channel::addDSP(int index, DSP *dsp) {
        std::vector<DSPData *> &dsps = data(this)->dsps;
        dsps.insert(dsps.begin() + std::max(0, std::min(index, (int) dsps.size())), data(dsp));
        return FMOD_OK;
    }

    FMOD_RESULT Channel::removeDSP(DSP *dsp) {
        std::vector<DSPData *> &dsps = data(this)->dsps;
        dsps.erase(std::remove(dsps.begin(), dsps.end(), data(dsp)), dsps.end());
        return FMOD_OK;
    }

    FMOD_RESULT DSP::setParameterFloat(int index, float value) {
        data(this)->parameters[index] = value;
        return FMOD_OK;
    }

    FMOD_RESULT DSP::release() {
        delete data(this);
        return FMOD_OK;
    }
}
